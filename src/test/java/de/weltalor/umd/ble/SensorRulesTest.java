package de.weltalor.umd.ble;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Timer;

import de.weltalor.umd.R;
import de.weltalor.umd.accessory.protocol.MQTTConstants.MessageType;
import de.weltalor.umd.accessory.protocol.messages.StateMessage;
import de.weltalor.umd.accessory.sensor.AccessoryCommunicationManager;
import de.weltalor.umd.accessory.sensor.AccessoryInteractionPrepare;
import de.weltalor.umd.accessory.sensor.CrashAlertTask;
import de.weltalor.umd.accessory.sensor.WatchDogAlert;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.data.db.UmdDbDataAccessHelper;
import de.weltalor.umd.emergency.EmergencyCallScheduler;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.util.SensorStatus;
import de.weltalor.umd.vo.DeviceState;
import sensor.SensorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the sensor jobs rest on: firmware check, watchdog fault texts, crash threshold, refused and invalid sensor answers. */
@RunWith(RobolectricTestRunner.class)
public class SensorRulesTest extends SensorTestBase {

	/** Bundled firmware 2.15: older versions are flashed, newer ones (major first, then minor) are not. */
	@Test
	public void firmwareIsOutdatedOnlyBelowTheBundledVersion() {
		ServiceLocator.INSTANCE.getData().setFirmwareMajorVersion(2);
		ServiceLocator.INSTANCE.getData().setFirmwareMinorVersion(15);
		AccessoryInteractionPrepare prepare = new AccessoryInteractionPrepare(new WeakReference<>(app), null, null, false);
		int[][] outdated = { { 2, 14 }, { 1, 20 }, { 0, 0 } };
		int[][] current = { { 2, 15 }, { 2, 16 }, { 3, 0 }, { 9, 5 } };
		for (int[] version : outdated) {
			assertTrue(version[0] + "." + version[1], outdated(prepare, version));
		}
		for (int[] version : current) {
			assertFalse(version[0] + "." + version[1], outdated(prepare, version));
		}
	}

	private static boolean outdated(AccessoryInteractionPrepare prepare, int[] version) {
		return ReflectionHelpers.callInstanceMethod(prepare, "isFirmwareOutdated",
				ClassParameter.from(int.class, version[0]), ClassParameter.from(int.class, version[1]));
	}

	/** Ping states: only with the error bit 0x10 an alert is shown, naming each reported fault, else the state. */
	@Test
	public void watchdogAlertNamesTheReportedFaults() {
		WatchDogAlert alert = new WatchDogAlert(new WeakReference<>(app));
		alert.handleWatchdogMessage(new StateMessage(0x03));
		assertNull(alertText());
		alert.handleWatchdogMessage(new StateMessage(0x13));
		assertEquals(app.getString(R.string.watchdog_bluetoothmodule_error) + ", " + app.getString(R.string.watchdog_gaxis_inplausibel),
				alertText());
		alert.handleWatchdogMessage(new StateMessage(0x70));
		assertEquals(app.getString(R.string.watchdog_overflow) + ", " + app.getString(R.string.watchdog_reset_request), alertText());
		alert.handleWatchdogMessage(new StateMessage(0x90));
		assertEquals(app.getString(R.string.watchdog_unknown_error, "144"), alertText());
	}

	private String alertText() {
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (app.getString(R.string.watchdog_alert_header).equals(String.valueOf(n.extras.get(Notification.EXTRA_TITLE)))) {
				return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
			}
		}
		return null;
	}

	/** A crash is evaluated at the all-clear: only a crash index above the threshold (50) triggers the emergency. */
	@Test
	public void crashIsEvaluatedAgainstTheThreshold() {
		CrashAlertTask atThreshold = scheduled(crash(50, 1));
		atThreshold.updateCrashData(crash(0, 0));
		assertTrue(atThreshold.isFinished());
		assertEquals(0L, lastTrigger());

		// a later crash frame of the same state replaces the data before the all-clear
		CrashAlertTask raised = scheduled(crash(30, 1));
		raised.updateCrashData(crash(70, 1));
		assertFalse(raised.isFinished());
		raised.updateCrashData(crash(0, 0));
		assertTrue(raised.isFinished());
		assertNotEquals(0L, lastTrigger());
	}

	/** A crash task on its 3 s timer, as the sensor's data processor schedules it. */
	private CrashAlertTask scheduled(DeviceState first) {
		CrashAlertTask task = new CrashAlertTask(new WeakReference<>(app), first);
		new Timer().schedule(task, 3000);
		return task;
	}

	private static DeviceState crash(int crashIndex, int state) {
		DeviceState.DeviceStateBuilder builder = new DeviceState.DeviceStateBuilder();
		builder.setCrashIndex(crashIndex);
		builder.setState(state);
		return builder.build();
	}

	/** When the emergency scheduler was last triggered (0 = never since the test's start). */
	private static long lastTrigger() {
		return ReflectionHelpers.<Long>getField(EmergencyCallScheduler.getInstance(), "lastActivationNanos");
	}

	/** A sensor answering CONNECT with an invalid code is dropped: not connected, not stored, not registered. */
	@Test
	public void invalidSensorIsDisconnectedAndNotRegistered() throws Exception {
		SensorStandIn sensor = sensor(ADDRESS, PLATE).connackReturnCode(-1);
		sensor.advertise();
		startService();
		assertNotNull(sensor.awaitReceived(MessageType.CONNECT, 1, 20000));
		waitFor(() -> AccessoryCommunicationManager.getInstance().getPrepare() == null && !sensor.isConnected());

		assertFalse(has(EnvironmentStateEvent.SENSOR_CONNECTED));
		assertFalse(ServiceLocator.INSTANCE.getData().getSensorDao().existsByAccountSid(ServiceLocator.INSTANCE.getData().getActiveAccountSID()));
		assertTrue(backend.standIn.account(ACCOUNT).sensors.isEmpty());
	}

	/** A reset the sensor refuses keeps the connection and the sensor, and returns to the normal session. */
	@Test
	public void refusedResetKeepsTheSensor() throws Exception {
		SensorStandIn sensor = connectedSensor(sensor(ADDRESS, PLATE).setupReturnCode(1));
		assertTrue(AccessoryCommunicationManager.getInstance().requestConnection(AccessoryInteractionPrepare.SensorConnectMode.SETUP_SENSOR_RESET));
		assertFalse("only one setup at a time",
				AccessoryCommunicationManager.getInstance().requestConnection(AccessoryInteractionPrepare.SensorConnectMode.SETUP_SENSOR_RESET));

		assertEquals(1, sensor.awaitReceived(MessageType.CONNECT, 3, 20000).getVariableHeader().getInt("connectionMode"));
		assertTrue(sensor.isConnected());
		assertTrue(has(EnvironmentStateEvent.SENSOR_CONNECTED));
		assertNotEquals(0, sensor.getPlateMajor());
		assertNotEquals(SensorStatus.RESET, UmdDbDataAccessHelper.findSensorDataByCode(app, ADDRESS).getStatus());
	}
}
