package de.weltalor.umd.ble.access;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import de.weltalor.umd.util.ByteUtils;
import de.weltalor.umd.util.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Manages the GATT connection to a single UMS device.
 */
public class BleUuids {

  /**
   * Every lookup in onServicesDiscovered starts from this service; if the device lacks it, the
   * connection is dropped.
   */
  public static final UUID SERVICE_UUID =
      UUID.fromString("58d79b40-bc2e-11e4-b205-0002a5d5c51b");

  // Sensor Connection unique identifiers
  private static final UUID READ_CHARACTERISTIC_UUID =
      UUID.fromString("645706e0-bc2e-11e4-97e7-0002a5d5c51b");
  private static final UUID WRITE_CHARACTERISTIC_UUID =
      UUID.fromString("6a6e79a0-bc2e-11e4-bad4-0002a5d5c51b");
  /**
   * This is the standard Client Characteristic Configuration descriptor (0x2902) on the Bluetooth
   * base UUID; writing it switches indications on the read characteristic.
   */
  private static final UUID CLIENT_CONFIG_UUID =
      UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  /**
   * The same service UUID, wrapped as a ParcelUuid for Android APIs that take that type.
   */
  public static final ParcelUuid SERVICE_PARCEL_UUID = new ParcelUuid(SERVICE_UUID);

  /**
   * Service UUID a scan result must list (advertised, or the iBeacon proximity UUID) to count as
   * a sensor.
   */
  public static final ParcelUuid SENSOR_SERVICE_UUID = SERVICE_PARCEL_UUID;

  /**
   * Service UUID the filtered (API 27) scan asks the platform for.
   */
  public static final ParcelUuid SCAN_FILTER_UUID = SERVICE_PARCEL_UUID;

  // Constants for state of connection
  private static final int STATE_DISCONNECTED = 0;
  private static final int STATE_CONNECTING = 1;
  private static final int STATE_CONNECTED = 2;
  private static final int STATE_READY = 3;

  private BluetoothGatt gatt;
  private BluetoothDevice device;
  private Context context;
  private int state;
  private ConnectionCallback connectionListener;
  private DataCallback dataListener;
  private GattConnector gattConnector;
  private GattCallback gattCallback;
  private BluetoothGattCharacteristic readCharacteristic;
  private BluetoothGattCharacteristic writeCharacteristic;
  /**
   * Splits the outgoing payload into chunks which are written one after another.
   */
  private PayloadChunker chunkWriter;
  /**
   * True while a characteristic write waits for onCharacteristicWrite; guarded by this.
   */
  private boolean writeInFlight;
  private TimerTask connectTimeoutTask;
  private Timer timer;
  /**
   * This flag is read on GATT callback, timer and broadcast threads without a lock, so it is
   * volatile.
   */
  private volatile boolean closed;
  /**
   * This holds the value from the last connect call, so the timeout length matches the attempt it
   * guards.
   */
  private boolean longTimeout;

  /**
   * The adapter-state receiver registered here stays registered until close is called.
   */
  public BleUuids(BluetoothDevice device, Context applicationContext) {
    this.context = applicationContext;
    this.device = device;
    gattCallback = new GattCallback();
    gattConnector = new GattConnector(applicationContext);
    timer = new Timer();
    closed = false;
    applicationContext.registerReceiver(stateReceiver,
                                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
  }

  /**
   * Tells the upper level the connection is established and notifications are registered.
   */
  private void notifyReady() {
    if (connectionListener != null) {
      connectionListener.onConnected();
    }
  }

  /**
   * Starts the timer that aborts a connection attempt which takes too long.
   */
  private void scheduleConnectTimeout() {
    // The previous task is cancelled so that at most one timeout is pending.
    if (connectTimeoutTask != null) {
      connectTimeoutTask.cancel();
    }
    connectTimeoutTask = new TimerTask() {
      @Override
      public void run() {
        Logger.verbose("UmsDevice", "Connection attempt timed out, cancelling...");
        // This runs on the Timer thread, not the GATT callback thread.
        BleUuids.this.disconnect();
      }
    };
    // The timeout is 60 s with longTimeout and 15 s without.
    timer.schedule(connectTimeoutTask, longTimeout ? 60000L : 15000L);
  }

  private void notifyDisconnected(int reason) {
    if (connectionListener != null) {
      connectionListener.onConnectionFailed(reason);
    }
  }

  /**
   * This is a notification from read characteristic.
   */
  private void handleNotification(byte[] value) {
    if (dataListener != null) {
      Logger.verbose("UmsDevice", String.format("characteristic notified: [%s]", ByteUtils.toHexString(value)));
      dataListener.onDataReceived(value);
    }
  }

  private void notifyConnectionLost(int error) {
    if (connectionListener != null) {
      connectionListener.onConnectionClosed(error);
    }
  }

  private void startConnect(boolean longTimeout) {
    // The state becomes CONNECTING before the GATT call, so a timeout or disconnect reports
    // onConnectionFailed(0).
    scheduleConnectTimeout();
    state = STATE_CONNECTING;
    Logger.verbose("UmsDevice", stateName(state));
    // The first attempt creates the GATT client. Later attempts reuse it through connect() until
    // close releases it.
    if (gatt == null) {
      gatt = gattConnector.connectGatt(device, longTimeout, gattCallback);
    } else {
      gatt.connect();
    }
  }

  private String stateName(int state) {
    switch (state) {
      case STATE_CONNECTED:
        return "STATE_CONNECTED";
      case STATE_CONNECTING:
        return "STATE_CONNECTING";
      case STATE_DISCONNECTED:
        return "STATE_DISCONNECTED";
      default:
        return "UNKNOWN (" + state + ")";
    }
  }

  private void writeData(byte[] bytes) {
    // Data sent before service discovery has found the write characteristic is dropped without
    // notice.
    if (writeCharacteristic != null) {
      writeCharacteristic.setValue(bytes);
      writeInFlight = true;
      if (!gatt.writeCharacteristic(writeCharacteristic)) {
        writeInFlight = false;
      }
      Logger.verbose("UmsDevice", String.format("write characteristic: [%s]", ByteUtils.toHexString(bytes)));
    }
  }

  /**
   * Receives the GATT events of the device.
   */
  private class GattCallback extends BluetoothGattCallback {

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      // After close, late callbacks are ignored and no listener is notified.
      if (closed) {
        Logger.info("UmsDevice", "onConnectionStateChange() - Device is closed!");
      } else synchronized (BleUuids.this) {
        // Any state change ends the attempt, including an immediate disconnect, so the timeout is
        // cancelled first.
        cancelConnectTimeout();
        if (newState == BluetoothProfile.STATE_CONNECTED) {
          if (state == STATE_DISCONNECTED) {
            // The attempt was already aborted and reported; the link is being dropped.
            Logger.verbose("UmsDevice", "onConnectionStateChange() - attempt was aborted");
            return;
          }
          state = STATE_CONNECTED;
          Logger.verbose("UmsDevice", "onConnectionStateChange(), UmsDevice: " +
              System.identityHashCode(BleUuids.this)
              + ", state: " + stateName(state));
          // The result of discoverServices is only logged. The next step happens in
          // onServicesDiscovered.
          Logger.verbose("UmsDevice",  "Connected to GATT server. Attempting to start service discovery: " +
              BleUuids.this.gatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
          Logger.verbose("UmsDevice", "Disconnected from GATT server.");
          // The old state is read before it is overwritten. Losing a READY link reports
          // onConnectionClosed, while a pending attempt reports onConnectionFailed.
          boolean readyDisconnect = state == STATE_READY;
          boolean alreadyReported = state == STATE_DISCONNECTED;
          state = STATE_DISCONNECTED;
          writeInFlight = false;
          Logger.verbose("UmsDevice", "onConnectionStateChange(), state: " + stateName(state));
          if (readyDisconnect) {
            notifyConnectionLost(status);
          } else if (!alreadyReported) {
            notifyDisconnected(status);
          }
        }
      }
    }

    @Override
    // New services discovered
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      if (status == BluetoothGatt.GATT_SUCCESS) {
        BluetoothGattService gattService = gatt.getService(SERVICE_UUID);
        if (gattService != null) {
          BluetoothGattCharacteristic newRead = gattService.getCharacteristic(READ_CHARACTERISTIC_UUID);
          BluetoothGattCharacteristic newWrite = gattService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
          // Both characteristics are needed; if either is missing, the device is dropped.
          if ((newRead == null) || (newWrite == null)) {
            if (newRead == null) {
              Logger.info("UmsDevice", String.format("No read characteristic found with UUID: %s", READ_CHARACTERISTIC_UUID.toString()));
            }
            if (newWrite == null) {
              Logger.info("UmsDevice", String.format("No write characteristic found with UUID: %s", WRITE_CHARACTERISTIC_UUID.toString()));
            }
            disconnect();
          } else {
            readCharacteristic = newRead;
            writeCharacteristic = newWrite;
            Logger.verbose("UmsDevice", String.format("Discovered characteristics for device %s",
                                                      device.getAddress()));
            // Enabling indications is the last setup step. READY is set only when the descriptor
            // write succeeds.
            enableNotification(readCharacteristic, true);
          }
        } else {
          Logger.error("UmsDevice", "No GattServices found...this is an Android bug...disconnect the device and retry.");
          disconnect();
        }
      } else {
        Logger.info("UmsDevice", "onServicesDiscovered received: " + status);
        disconnect();
      }
    }

    @Override
    public void onDescriptorWrite(
        BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      /*
       * Once notification has been set up, data can be received from the sensor.
       * Here the connections is fully build allowing reading and writing.
        */
      if (status == BluetoothGatt.GATT_SUCCESS) {
        // we register for notifications from the read characteristic
        if (descriptor.getValue() == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) {
          Logger.verbose("UmsDevice", String.format("Successfully registered for notifications on characteristic %s", READ_CHARACTERISTIC_UUID.toString()));
          // Only now may data be sent and received, and isConnected returns true.
          state = STATE_READY;
          notifyReady();
        }
      } else {
        Logger.info("UmsDevice", String.format("Failed to register for notifications on characteristic %s, status: %d",
                                               READ_CHARACTERISTIC_UUID.toString(), status));
        disconnect();
      }
    }

    @Override
    /** Once the write to the remote has completed, this function gets called.
     * If there is more data to be sent then it is formatted and then sent
     * to the UMS. When there is no more data, then we go back to waiting
     * for data on the read characteristic.
     */
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
      Logger.verbose("UmsDevice", "onCharacteristicWrite");
      // Each chunk goes out only after the previous write has completed, so only one write is in
      // flight at a time.
      synchronized (BleUuids.this) {
        writeInFlight = false;
        if (chunkWriter.hasNext()) {
          byte[] bytes = chunkWriter.next();
          writeData(bytes);
        }
      }
    }

    @Override
    /**
     * The characteristic field contains the data which has been received from the remote UMS device.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      handleNotification(characteristic.getValue());
    }

    /**
     * We want to listen to the indications on the READ characteristic
     * so that data can be transmitted back from the sensor.
     * @param characteristic The characteristic to register to.
     * @param enabled whether to inform/notify the upper stack of characteristic changes.
     */
    public void enableNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
      // This enables local delivery only. The descriptor write below tells the device to send
      // indications.
      gatt.setCharacteristicNotification(characteristic, enabled);
      BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
      // We tell it to indicate (rather than notify) (this is actually a BIG difference!)
      descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
      // The above triggers onDescriptorWrite(...).
      gatt.writeDescriptor(descriptor);
    }
  }

  public interface DataCallback {
    /**
     * The incoming data is passed all the way through, even if it is partial.
     * @param data is the incoming byte[] that was received from remote UMS device
     */
    void onDataReceived(byte[] data);
  }

  public interface ConnectionCallback {
    /**
     * The connection has been established and the indications on the
     * read characteristic have been registered.
     */
    void onConnected();

    /**
     * The device disconnected or the connection attempt was aborted
     * before the connection was ready.
     *
     * @param reason the GATT status, or 0 if the attempt was aborted
     */
    void onConnectionFailed(int reason);

    /**
     * A ready connection has been lost.
     *
     * @param reason the GATT status
     */
    void onConnectionClosed(int reason);

  }

  /**
   * The field is cleared, so repeated calls do nothing.
   */
  private void cancelConnectTimeout() {
    if (connectTimeoutTask != null) {
      connectTimeoutTask.cancel();
      connectTimeoutTask = null;
    }
  }

  public boolean isConnected() {
    return state == STATE_READY;
  }

  public String getDeviceName() {
    return device.getAddress();
  }

  public BluetoothDevice getDevice() {
    return device;
  }

  public boolean isAborted() {
    return closed;
  }

  /**
   * If the adapter turns off, the connection is dropped without waiting for a GATT callback.
   */
  private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

    private String adapterStateName(int state) {
      switch (state) {
        case BluetoothAdapter.STATE_OFF: return "OFF";
        case BluetoothAdapter.STATE_ON: return "ON";
        case BluetoothAdapter.STATE_TURNING_OFF: return "TURNING OFF";
        case BluetoothAdapter.STATE_TURNING_ON: return "TURNING ON";
        default: return "UNKNOWN (" + state + ")";
      }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                              BluetoothAdapter.STATE_OFF);
      final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE,
                                               BluetoothAdapter.STATE_OFF);

      Logger.verbose("UmsDevice",
                     "Broadcast received: " + BluetoothAdapter.ACTION_STATE_CHANGED + ", " +
                     "state changed to " + adapterStateName(newState) + ", " +
                     "UmsDevice: " + System.identityHashCode(BleUuids.this));
      // Only a change into OFF from another state counts. Missing extras default to OFF and are
      // ignored.
      if (newState == BluetoothAdapter.STATE_OFF && prevState != BluetoothAdapter.STATE_OFF) {
        disconnect();
      }
    }
  };

  /**
   * Closing is final: later connect and disconnect calls only log, and callbacks are ignored.
   */
  public synchronized void close() {
    if (closed) {
      Logger.info("UmsDevice", "close() - Device is closed!");
    } else {
      Logger.verbose("UmsDevice", "close()");
      // Unregistering can throw if the receiver is no longer registered; that is ignored, so
      // close stays quiet.
      try {
        context.unregisterReceiver(stateReceiver);
      } catch (Exception e) {
        // no problem
      }
      cancelConnectTimeout();
      // A cancelled Timer cannot schedule again, which matches closed blocking any new connect.
      timer.cancel();
      state = STATE_DISCONNECTED;
      // The flag is set before gatt.close, so callbacks that arrive meanwhile are ignored.
      closed = true;
      if (gatt != null) {
        gatt.close();
        gatt = null;
        readCharacteristic = null;
        writeCharacteristic = null;
      }
    }
  }

  /**
   * For CONNECTED or READY, listeners hear about the drop from onConnectionStateChange. Only a
   * pending attempt is reported here, with reason 0.
   */
  public synchronized void disconnect() {
    if (closed) {
      Logger.info("UmsDevice", "disconnect() - Device is closed!");
    } else {
      cancelConnectTimeout();
      // When already disconnected, the call does nothing and no listener fires.
      if (state == STATE_DISCONNECTED) {
        return;
      }
      if (gatt != null) {
        gatt.disconnect();
      }
      if (state == STATE_CONNECTING) {
        state = STATE_DISCONNECTED;
        notifyDisconnected(0);
      }
    }
  }

  public void setConnectionCallback(ConnectionCallback connectionListener) {
    this.connectionListener = connectionListener;
  }

  public void setDataCallback(DataCallback dataListener) {
    this.dataListener = dataListener;
  }

  /**
   * This is ignored unless the state is DISCONNECTED, so an attempt in progress is never
   * restarted.
   */
  public void connect(boolean longTimeout) {
    if (closed) {
      Logger.info("UmsDevice", "connect() - Device is closed!");
    } else {
      if (state == STATE_DISCONNECTED) {
        this.longTimeout = longTimeout;
        startConnect(longTimeout);
      }
    }
  }

  /**
   * Null or empty payloads are ignored. The first chunk is written here unless a write is in
   * flight, and the rest from onCharacteristicWrite.
   */
  public synchronized void send(byte[] bytes) {
    if (bytes != null && bytes.length > 0) {
      // A new payload replaces any chunker still sending, so its remaining chunks are never
      // written.
      chunkWriter = new PayloadChunker(bytes);
      if (!writeInFlight) {
        writeData(chunkWriter.next());
      }
    }
  }

  /**
   * Two instances for the same device address are equal, whatever their connection state.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof BleUuids)) {
      return false;
    }
    BleUuids conn = (BleUuids) o;
    return getDeviceName().equals(conn.getDeviceName());
  }

  @Override
  public int hashCode() {
    return getDeviceName().hashCode();
  }
}
