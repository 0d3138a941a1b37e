/*
 * STAND-IN for the UMD crash sensor, the Bluetooth LE device in the car (the real device cannot be had here).
 * It answers at the Bluetooth layer Robolectric shadows, so the app's own scanner (BluetoothSensorScanner with the
 * API 27/21 scan services), BLE access (BleUuids, GattConnector, LeAccessoryCommunicationAccess, PayloadChunker),
 * protocol (accessory/protocol, accessory/sensor) and flash code (FlashSensor) run unchanged:
 * - advertising: a scan result with the iBeacon manufacturer data (Apple 0x004C, proximity UUID = sensor service,
 *   major/minor = last 8 hex chars of md5(licence plate), 0/0 while no plate is stored) and the service UUID, put
 *   into the shadowed BluetoothLeScanner;
 * - GATT: accepts the app's connectGatt (ShadowBluetoothDevice connection interceptor), offers the service with the
 *   READ (indications, CCCD) and WRITE characteristics, takes the app's 20-byte writes and reassembles them, and
 *   answers with indications of at most 20 bytes, paced in real time (the app reads through a single-slot buffer);
 * - protocol (docs/hosts.md 3): CONNECT -> CONNACK (firmware, uid, plate hash as configured), PING every 2 s of
 *   simulated time after the CONNACK, PUBACK for reset / delete guest(s) / licence plate, FLASH_UMS -> PUBACK 0x60+image,
 *   each raw 130-byte flash packet -> raw 2-byte index ack, then the 4-byte FLASH_UMS result. The flash ends with the
 *   all-zero packet the app sends after the image's last block (the read that hits the end of the resource).
 *   Crash publishes and stopping the pings happen on command (sendCrash, stopWatchdog).
 * Message types, QoS and publish types come from the app's MQTTConstants / PublishType; frames are decoded with
 * ProtocolMessage.MessageBuilder and encoded with the app's message classes (DeviceInfoMessage, ReturnCodeMessage, ...).
 */
package sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import de.weltalor.umd.accessory.protocol.MQTTConstants.MessageType;
import de.weltalor.umd.accessory.protocol.MQTTConstants.QoS;
import de.weltalor.umd.accessory.protocol.ProtocolMessage;
import de.weltalor.umd.accessory.protocol.messages.DeviceInfoMessage;
import de.weltalor.umd.accessory.protocol.messages.FlashResultMessage;
import de.weltalor.umd.accessory.protocol.messages.OutgoingMessage;
import de.weltalor.umd.accessory.protocol.messages.PublishType;
import de.weltalor.umd.accessory.protocol.messages.ReturnCodeMessage;
import de.weltalor.umd.accessory.protocol.messages.ShortValueMessage;
import de.weltalor.umd.accessory.protocol.messages.StateMessage;
import de.weltalor.umd.ble.access.BleUuids;
import de.weltalor.umd.util.HashUtils;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SensorStandIn {

	static final UUID READ_UUID = UUID.fromString("645706e0-bc2e-11e4-97e7-0002a5d5c51b");
	static final UUID WRITE_UUID = UUID.fromString("6a6e79a0-bc2e-11e4-bad4-0002a5d5c51b");
	static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** Watchdog period, simulated time (the app disconnects after 6 s without a ping). */
	static final long PING_PERIOD_MS = 2000;
	/** Real time between two indications, so the app's reader takes each before the next one. */
	static final long PACE_MS = 40;
	static final long CONNECT_DELAY_MS = 100;
	static final int CHUNK = 20;
	static final int FLASH_PACKET = 130;

	private final String address;
	private final BluetoothDevice device;
	private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
	private final HandlerThread clockThread = new HandlerThread("SensorStandIn");
	private final Handler clock;

	// what the sensor reports (set by the test)
	private int hwVersion = 3, swMajor = 9, swMinor = 5, protocolVersion = 1, sensorState = 0;
	private String uid = "C0FFEE000001";
	private int connackReturnCode = 0, setupReturnCode = 0, watchdogState = 0;
	private int flashImageIndex = 0, flashResult = 0, flashedMajor = -1, flashedMinor = -1;
	private int plateMajor, plateMinor, crashId;
	private boolean watchdog = true;

	// link state
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic readCharacteristic;
	private boolean connected, indicating, flashing;
	private ScanResult advertisement;
	private final ByteArrayOutputStream inbound = new ByteArrayOutputStream();
	private final ByteArrayOutputStream flashed = new ByteArrayOutputStream();
	private final List<ProtocolMessage> received = new ArrayList<>();

	/**
	 * @param address BLE address of the sensor (the app stores the sensor under it)
	 * @param licensePlate plate whose hash the sensor holds as iBeacon major/minor; null = none stored yet (0/0)
	 */
	public SensorStandIn(String address, String licensePlate) throws Exception {
		this.address = address;
		if (licensePlate != null) {
			String md5 = HashUtils.md5(licensePlate);
			plateMajor = Integer.parseInt(md5.substring(24, 28), 16);
			plateMinor = Integer.parseInt(md5.substring(28, 32), 16);
		}
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
		shadowDevice.setGattConnectionInterceptor(this::accept);
		clockThread.start();
		clock = new Handler(clockThread.getLooper());
	}

	// ---- configuration -------------------------------------------------------------------------

	public synchronized SensorStandIn firmware(int major, int minor) { swMajor = major; swMinor = minor; return this; }
	public synchronized SensorStandIn uid(String hex12) { uid = hex12; return this; }
	public synchronized SensorStandIn connackReturnCode(int code) { connackReturnCode = code; return this; }
	/** Return code of the PUBACK for reset, delete guest(s) and licence plate (default 0). */
	public synchronized SensorStandIn setupReturnCode(int code) { setupReturnCode = code; return this; }
	public synchronized SensorStandIn watchdogState(int state) { watchdogState = state; return this; }
	/** Image the sensor asks for (0/1 -> PUBACK 0x60/0x61), the result it reports, the firmware it then runs. */
	public synchronized SensorStandIn flash(int imageIndex, int result, int newMajor, int newMinor) {
		flashImageIndex = imageIndex; flashResult = result; flashedMajor = newMajor; flashedMinor = newMinor;
		return this;
	}

	// ---- commands --------------------------------------------------------------------------------

	/** Puts the advertisement into the shadowed LE scanner (for later scans) and hands it to running scans. */
	public void advertise() {
		BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		if (scanner == null) {
			throw new IllegalStateException("Bluetooth adapter is off: no LE scanner");
		}
		ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
		ScanResult result;
		synchronized (this) {
			Set<ScanResult> results = ReflectionHelpers.getField(shadowScanner, "scanResults");
			results.remove(advertisement);
			advertisement = result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), -60,
					SystemClock.elapsedRealtimeNanos());
			shadowScanner.addScanResult(result);
		}
		for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowScanner.getActiveScans())) {
			ScanCallback callback = scan.scanCallback();
			if (callback != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
					|| scan.scanFilters().stream().anyMatch((ScanFilter f) -> f.matches(result)))) {
				callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
			}
		}
	}

	/** PUBLISH CRASH [type][id][count][crashIndex][state] (the app reads the bytes signed). */
	public synchronized void sendCrash(int crashIndex, int state) {
		crashId++;
		send(message(MessageType.PUBLISH, bytes((byte) PublishType.CRASH.getValue(), (byte) crashId, (byte) 1,
				(byte) crashIndex, (byte) state)));
	}

	public synchronized void stopWatchdog() { watchdog = false; }
	public synchronized void startWatchdog() { watchdog = true; }

	/** The sensor drops the link (out of range, power off). */
	public void dropConnection() {
		final BluetoothGatt current;
		synchronized (this) { current = gatt; }
		if (current != null) {
			radio.execute(() -> ((ShadowBluetoothGatt) Shadow.extract(current)).notifyDisconnection(address));
		}
	}

	public void close() {
		radio.shutdownNow();
		clockThread.quit();
		((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(null);
	}

	// ---- what the sensor saw / holds ---------------------------------------------------------------

	public BluetoothDevice getDevice() { return device; }
	public synchronized boolean isConnected() { return connected; }
	public synchronized int getPlateMajor() { return plateMajor; }
	public synchronized int getPlateMinor() { return plateMinor; }
	public synchronized byte[] getFlashedImage() { return flashed.toByteArray(); }
	/** Every MQTT message the app wrote, decoded by the app's own parser (flash packets not included). */
	public synchronized List<ProtocolMessage> getReceived() { return new ArrayList<>(received); }

	/** Waits (real time) for the nth (1-based) message of the type; null on timeout. */
	public synchronized ProtocolMessage awaitReceived(MessageType type, int nth, long timeoutMillis)
			throws InterruptedException {
		for (long waited = 0; ; waited += 20) {
			int n = 0;
			for (ProtocolMessage message : received) {
				if (message.getType() == type && ++n == nth) {
					return message;
				}
			}
			if (waited >= timeoutMillis) {
				return null;
			}
			wait(20);
		}
	}

	// ---- GATT ------------------------------------------------------------------------------------

	/** The app called connectGatt: offer the service and connect shortly after (the call must return first). */
	private void accept(BluetoothGatt newGatt) {
		ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
		BluetoothGattService service = new BluetoothGattService(BleUuids.SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ_UUID,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE,
				BluetoothGattCharacteristic.PERMISSION_READ);
		read.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(read);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		synchronized (this) {
			linkDown();
			gatt = newGatt;
			app = shadowGatt.getGattCallback();
			readCharacteristic = read;
		}
		shadowGatt.setGattCallback(new Link(app));
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(read);
		radio.schedule(() -> shadowGatt.notifyConnection(address), CONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	/** Sits between the shadowed GATT client and the app's callback: sees the app's writes and link changes. */
	private final class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Link(BluetoothGattCallback app) { this.app = app; }

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			synchronized (SensorStandIn.this) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					connected = true;
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					linkDown();
				}
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			synchronized (SensorStandIn.this) {
				indicating = CCCD_UUID.equals(descriptor.getUuid())
						&& Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			}
			app.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			if (WRITE_UUID.equals(characteristic.getUuid())) {
				onWrite(characteristic.getValue());
			}
			app.onCharacteristicWrite(g, characteristic, status);
		}
	}

	private void linkDown() {
		connected = indicating = flashing = false;
		inbound.reset();
		clock.removeCallbacks(ping);
	}

	/** Indication of at most 20 bytes per chunk, one chunk per PACE_MS. */
	private void send(ProtocolMessage message) { indicate(message.toBytes()); }

	private void indicate(byte[] bytes) {
		for (int off = 0; off < bytes.length; off += CHUNK) {
			final byte[] chunk = Arrays.copyOfRange(bytes, off, Math.min(bytes.length, off + CHUNK));
			radio.execute(() -> deliver(chunk));
		}
	}

	private void deliver(byte[] chunk) {
		BluetoothGatt g;
		BluetoothGattCallback callback;
		BluetoothGattCharacteristic read;
		synchronized (this) {
			if (!indicating) {
				return;
			}
			g = gatt;
			callback = app;
			read = readCharacteristic;
		}
		read.setValue(chunk);
		callback.onCharacteristicChanged(g, read, chunk);
		try {
			Thread.sleep(PACE_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- protocol --------------------------------------------------------------------------------

	/** One GATT write (<= 20 bytes): frames are cut by their length field, flash packets by their fixed size. */
	private synchronized void onWrite(byte[] chunk) {
		inbound.write(chunk, 0, chunk.length);
		byte[] buffer = inbound.toByteArray();
		int used = 0;
		while (true) {
			int left = buffer.length - used;
			int need = flashing ? FLASH_PACKET : left >= 2 ? 2 + (buffer[used + 1] & 0x7F) : Integer.MAX_VALUE;
			if (left < need) {
				break;
			}
			byte[] frame = Arrays.copyOfRange(buffer, used, used + need);
			used += need;
			try {
				if (flashing) {
					onFlashPacket(frame);
				} else {
					onMessage(frame);
				}
			} catch (RuntimeException e) {
				System.err.println("SensorStandIn: frame ignored: " + e);
			}
		}
		inbound.reset();
		inbound.write(buffer, used, buffer.length - used);
	}

	private void onMessage(byte[] frame) {
		ProtocolMessage message = new ProtocolMessage.MessageBuilder(frame).build();
		received.add(message);
		notifyAll();
		if (message.getType() == MessageType.CONNECT) {
			send(connack());
			clock.removeCallbacks(ping);
			if (connackReturnCode >= 0) {
				clock.postDelayed(ping, PING_PERIOD_MS);
			}
		} else if (message.getType() == MessageType.PUBLISH) {
			onPublish(PublishType.fromValue((char) frame[2]), frame);
		}
		// the app's PINGs answer the watchdog: only recorded
	}

	private void onPublish(PublishType type, byte[] frame) {
		switch (type) {
			case RESET_UMS:
				if (setupReturnCode == 0) {
					plateMajor = plateMinor = 0;
				}
				send(puback(setupReturnCode));
				break;
			case DELETE_GUEST_USER:
			case DELETE_ALL_GUEST_USER:
				send(puback(setupReturnCode));
				break;
			case UPDATE_LICENSE_PLATE:
				if (setupReturnCode == 0) {
					plateMajor = ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
					plateMinor = ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
					if (advertisement != null) {
						radio.execute(this::advertise);
					}
				}
				send(puback(setupReturnCode));
				break;
			case FLASH_UMS:
				flashing = true;
				flashed.reset();
				send(puback(0x60 + flashImageIndex));
				break;
			default:
				break; // SHOW_BLINK_CODE is not acknowledged
		}
	}

	/** Raw packet: 2-byte index + 128 data bytes, acknowledged by the raw 2-byte index. */
	private void onFlashPacket(byte[] packet) {
		short index = ByteBuffer.wrap(packet, 0, 2).getShort();
		boolean endOfImage = true;
		for (int i = 2; i < packet.length; i++) {
			endOfImage &= packet[i] == 0;
		}
		if (!endOfImage) {
			flashed.write(packet, 2, packet.length - 2);
		}
		ByteBuffer ack = ByteBuffer.allocate(2);
		new ShortValueMessage(index).writeTo(ack);
		indicate(ack.array());
		if (endOfImage) {
			flashing = false;
			send(message(MessageType.PUBLISH, new FlashResultMessage((byte) flashResult)));
			if (flashResult == 0 && flashedMajor >= 0) {
				swMajor = flashedMajor;
				swMinor = flashedMinor;
			}
		}
	}

	private final Runnable ping = new Runnable() {
		@Override
		public void run() {
			synchronized (SensorStandIn.this) {
				if (!connected) {
					return;
				}
				if (watchdog && !flashing) {
					send(message(MessageType.PING, new StateMessage(watchdogState)));
				}
			}
			clock.postDelayed(this, PING_PERIOD_MS);
		}
	};

	private ProtocolMessage connack() {
		Bundle info = new Bundle();
		info.putInt("sensorState", sensorState);
		info.putInt("returnCode", connackReturnCode);
		info.putString("uid", uid);
		info.putInt("hwVersion", hwVersion);
		info.putInt("swVersionMajor", swMajor);
		info.putInt("swVersionMinor", swMinor);
		info.putInt("protocolVersion", protocolVersion);
		info.putInt("btLeStatus", 0);
		info.putInt("iBeaconMajor", plateMajor);
		info.putInt("iBeaconMinor", plateMinor);
		info.putString("btLeName", "UMS " + uid.substring(8));
		return message(MessageType.CONNACK, new DeviceInfoMessage.Builder(info).build());
	}

	private static ProtocolMessage puback(int returnCode) {
		return message(MessageType.PUBACK, new ReturnCodeMessage(returnCode));
	}

	private static ProtocolMessage message(MessageType type, OutgoingMessage payload) {
		return new ProtocolMessage.MessageBuilder(false, QoS.LOW, false, type).withPayload(payload).build();
	}

	private static OutgoingMessage bytes(final byte... body) {
		return new OutgoingMessage() {
			@Override public int size() { return body.length; }
			@Override public void writeTo(ByteBuffer buffer) { buffer.put(body); }
		};
	}

	/** Flags, complete list of 128-bit service UUIDs, Apple iBeacon (proximity UUID = service, major, minor, tx). */
	private synchronized byte[] advertisingData() {
		UUID uuid = BleUuids.SERVICE_UUID;
		ByteBuffer le = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		le.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
		ByteBuffer data = ByteBuffer.allocate(48);
		data.put(new byte[] {2, 0x01, 0x06});
		data.put(new byte[] {17, 0x07}).put(le.array());
		data.put(new byte[] {26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
		data.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
		data.putShort((short) plateMajor).putShort((short) plateMinor).put((byte) -59);
		return data.array();
	}
}
