package de.weltalor.umd.core.domain.sensor.ble.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import de.weltalor.umd.accessory.sensor.AccessoryStateListener;
import de.weltalor.umd.ble.access.LeAccessoryCommunicationAccess;
import de.weltalor.umd.ble.scanner.BluetoothSensorScanner;
import de.weltalor.umd.ble.scanner.ScanConfig;
import de.weltalor.umd.ble.scanner.ScanResultListener;
import de.weltalor.umd.ble.scanner.SensorScanResult;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.core.bluetooth.BluetoothCoreService;
import de.weltalor.umd.data.db.UmdDbDataAccessHelper;
import de.weltalor.umd.data.db.event.UserAccount;
import de.weltalor.umd.layer.services.core.bluetooth.scan.delay.ScanDelayRequest;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateInfo;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Finds the car's sensor over Bluetooth LE and hands the opened connection to the accessory
 * communication (jobs 20 and 21). Scans in rounds with the {@link BluetoothSensorScanner}: a round
 * that finds no sensor is followed by the next one after a pause; a found sensor is connected
 * with a {@link LeAccessoryCommunicationAccess} and passed to
 * {@link AccessoryStateListener#connect}. After SENSOR_DISCONNECTED scanning starts again.
 * <p>
 * Reacts to START_SENSOR_SCANNING (scan now), STOP_SENSOR_SCANNING (stop until started again),
 * DELAY_SENSOR_SCANNING (no scan before the requested delay, bundle key "scanDelayRequest"),
 * SENSOR_ADD_TO_COMPAT_LIST (the sensor "macAddress" is not connected again) and the Bluetooth
 * adapter state. All work runs on an own thread, since state events arrive synchronously on the
 * reporting thread and opening a connection blocks.
 */
public class BleSensorConnector implements Observer, ScanResultListener {

    private static final String TAG = "BleSensorConnector";

    /** Length of one scan round. */
    private static final long SCAN_TIMEOUT_MILLIS = 20000L;
    /** Pause between two scan rounds, and after a failed connection. */
    private static final long SCAN_PAUSE_MILLIS = 10000L;

    private final AccessoryStateListener manager;
    private final Context context;
    private final BluetoothSensorScanner scanner;
    private final Handler handler;

    /** Addresses of sensors that answered as invalid; they are not connected again. */
    private final Set<String> incompatibleSensors = new HashSet<>();

    /** Handler thread only: a scan round runs. */
    private boolean scanning;
    /** Handler thread only: a sensor connection is opened or open. */
    private boolean connected;
    /** Handler thread only: STOP_SENSOR_SCANNING was reported and no START since. */
    private boolean stopped;
    /** Handler thread only: no scan before this uptime (DELAY_SENSOR_SCANNING). */
    private long notBefore;

    private final Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            startScan();
        }
    };

    public BleSensorConnector(final AccessoryStateListener manager, final Context context) {
        this.manager = manager;
        this.context = context;
        this.scanner = new BluetoothSensorScanner(this);
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    /**
     * Subscribes to the scan related state events and starts the first scan round.
     */
    public void start() {
        EnvironmentStateMachine.getInstance().addObserver(this,
                EnvironmentStateEvent.START_SENSOR_SCANNING,
                EnvironmentStateEvent.STOP_SENSOR_SCANNING,
                EnvironmentStateEvent.DELAY_SENSOR_SCANNING,
                EnvironmentStateEvent.SENSOR_ADD_TO_COMPAT_LIST,
                EnvironmentStateEvent.SENSOR_DISCONNECTED,
                EnvironmentStateEvent.BLUETOOTH_ENABLED,
                EnvironmentStateEvent.BLUETOOTH_DISABLED);
        scheduleScan(0L);
    }

    @Override
    public void update(final Observable observable, final Object event) {
        if (!(event instanceof Message) || !(((Message) event).obj instanceof EnvironmentStateInfo)) {
            return;
        }
        final EnvironmentStateEvent stateEvent = ((EnvironmentStateInfo) ((Message) event).obj).getEvent();
        final Bundle data = ((Message) event).getData();
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleEvent(stateEvent, data);
            }
        });
    }

    private void handleEvent(final EnvironmentStateEvent stateEvent, final Bundle data) {
        if (stateEvent == null) {
            return;
        }
        switch (stateEvent) {
            case START_SENSOR_SCANNING:
                stopped = false;
                notBefore = 0L;
                stopScan();
                scheduleScan(0L);
                break;
            case STOP_SENSOR_SCANNING:
                stopped = true;
                stopScan();
                break;
            case DELAY_SENSOR_SCANNING: {
                ScanDelayRequest request = data != null
                        ? (ScanDelayRequest) data.getSerializable("scanDelayRequest") : null;
                long delay = request != null ? request.getDelayMillis() : SCAN_PAUSE_MILLIS;
                Logger.verbose(TAG, "Scanning delayed by " + delay + " ms"
                        + (request != null ? " (" + request.getDelayType() + ")" : ""));
                notBefore = SystemClock.uptimeMillis() + delay;
                stopScan();
                scheduleScan(delay);
                break;
            }
            case SENSOR_ADD_TO_COMPAT_LIST: {
                String macAddress = data != null ? data.getString("macAddress") : null;
                if (macAddress != null) {
                    incompatibleSensors.add(macAddress);
                }
                break;
            }
            case SENSOR_DISCONNECTED:
                connected = false;
                scheduleScan(SCAN_PAUSE_MILLIS);
                break;
            case BLUETOOTH_ENABLED:
                scheduleScan(0L);
                break;
            case BLUETOOTH_DISABLED:
                stopScan();
                break;
            default:
                break;
        }
    }

    /**
     * Plans the next scan round in delayMillis, but not before a requested delay has passed.
     */
    private void scheduleScan(final long delayMillis) {
        handler.removeCallbacks(scanTask);
        long at = Math.max(SystemClock.uptimeMillis() + delayMillis, notBefore);
        handler.postAtTime(scanTask, at);
    }

    private void startScan() {
        if (stopped || connected || scanning) {
            return;
        }
        BluetoothCoreService bluetooth = ServiceLocator.INSTANCE.getBluetoothService();
        if (bluetooth == null || !bluetooth.isEnabled()) {
            // BLUETOOTH_ENABLED restarts; until then look again now and then.
            Logger.verbose(TAG, "Bluetooth is disabled, sensor scan postponed");
            scheduleScan(SCAN_PAUSE_MILLIS);
            return;
        }
        scanning = true;
        EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.SENSOR_SCANNING_ACTIVE);
        scanner.start(buildScanConfig());
    }

    private void stopScan() {
        handler.removeCallbacks(scanTask);
        if (scanning) {
            scanning = false;
            scanner.stop();
            EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.SENSOR_SCANNING_INACTIVE);
        }
    }

    /**
     * Known sensors are the stored sensor records (address to account); a new sensor is matched by
     * the plate hash in its iBeacon data, or, without beacon data, taken for the current account
     * as long as that account has no sensor yet.
     */
    private ScanConfig buildScanConfig() {
        Map<String, Integer> knownSensors = UmdDbDataAccessHelper.mapSensorData(context);
        Map<String, Integer> beaconAccounts = UmdDbDataAccessHelper.mapUserAccounts(context);
        if (knownSensors == null) {
            knownSensors = new HashMap<>();
        }
        Integer unknownSensorAccount = null;
        UserAccount currentAccount = UmdDbDataAccessHelper.findCurrentUserAccount(context);
        if (currentAccount != null && currentAccount.getUserAccountId() != null
                && !knownSensors.containsValue(currentAccount.getUserAccountId())) {
            unknownSensorAccount = currentAccount.getUserAccountId();
        }
        return new ScanConfig(SCAN_TIMEOUT_MILLIS, knownSensors, beaconAccounts, unknownSensorAccount);
    }

    @Override
    public void onScanFinished(final SensorScanResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleScanResult(result);
            }
        });
    }

    private void onSensorConnectionClosed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    connected = false;
                    scheduleScan(SCAN_PAUSE_MILLIS);
                }
            }
        });
    }

    private void handleScanResult(final SensorScanResult result) {
        if (!scanning) {
            // the round was stopped meanwhile
            return;
        }
        scanning = false;
        EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.SENSOR_SCANNING_INACTIVE);
        if (stopped) {
            return;
        }
        if (result == null || result.getDevice() == null) {
            scheduleScan(SCAN_PAUSE_MILLIS);
            return;
        }
        String address = result.getDevice().getAddress();
        if (incompatibleSensors.contains(address)) {
            Logger.verbose(TAG, "Sensor " + address + " is not compatible, ignored");
            scheduleScan(SCAN_PAUSE_MILLIS);
            return;
        }
        Logger.verbose(TAG, "Connecting to " + result);
        connected = true;
        EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.SENSOR_CONNECTION_ESTABLISHING);
        // Closing the connection (failed open, or the manager's teardown after a disconnect) makes
        // the next scan round follow; SENSOR_DISCONNECTED alone is not reported when the sensor
        // never reached SENSOR_CONNECTED.
        LeAccessoryCommunicationAccess connection = new LeAccessoryCommunicationAccess() {
            @Override
            public void close() {
                super.close();
                onSensorConnectionClosed();
            }
        };
        // Blocks until the GATT link is ready or the attempts are used up.
        if (connection.open(false, result.getDevice(), context)) {
            // The flag selects the fixed test identity of the CONNECT packet: never for a real
            // sensor.
            manager.connect(connection, false);
        } else {
            Logger.info(TAG, "Unable to connect to sensor " + address);
            connected = false;
            EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.SENSOR_CONNECTION_NOT_ESTABLISHING);
            scheduleScan(SCAN_PAUSE_MILLIS);
        }
    }
}
