/*
 * Drives the app's sensor service end to end against SensorStandIn sensors and the backend held by
 * SensorTestBase, one test per job. Each test builds a sensor and lets the service find and
 * connect it. It then checks four things: what the sensor received (CONNECT, PING, PUBLISH), what
 * the app stored in its database, what the backend recorded and which EnvironmentStateEvent states
 * were reached. The shared objects (app, service, backend, ADDRESS, PLATE, ACCOUNT) come from the
 * base class, and the two private helpers read the sensor's received messages and the active
 * account. Steps the app does asynchronously are awaited with waitFor, not asserted at once.
 */
package de.weltalor.umd.ble;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;

import de.weltalor.umd.R;
import de.weltalor.umd.accessory.protocol.MQTTConstants.MessageType;
import de.weltalor.umd.accessory.protocol.ProtocolMessage;
import de.weltalor.umd.accessory.protocol.messages.PublishType;
import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.data.db.UmdDbDataAccessHelper;
import de.weltalor.umd.layer.app.ui.overview.FirmwareUpdateFragment;
import de.weltalor.umd.layer.app.ui.settings.SettingsActivity;
import de.weltalor.umd.service.SensorBackgroundService;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.util.ByteUtils;
import de.weltalor.umd.util.SensorStatus;
import sensor.SensorStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14, 18, 20, 21, 22, 23, 38, 39: the app's sensor service against the sensor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest extends SensorTestBase {

	/**
	 * True once any PUBLISH the sensor received has the given type in its messageType header
	 * field. The whole received history is scanned, so an earlier publish of that type also
	 * counts.
	 */
	private static boolean published(SensorStandIn sensor, PublishType type) {
		return sensor.getReceived().stream().anyMatch(m -> m.getType() == MessageType.PUBLISH
				&& PublishType.fromValue(m.getVariableHeader().getChar("messageType")) == type);
	}

	/**
	 * Sid of the account the app treats as active; the stored sensor rows are looked up by it.
	 */
	private long accountSid() {
		return ServiceLocator.INSTANCE.getData().getActiveAccountSID();
	}

	/** Job 18: with full access the service is started once; it runs in the foreground and starts the sensor search. */
	@Test
	public void sensorServiceStartsOnceInForegroundAndConnects() throws Exception {
		// The first start must hand SensorBackgroundService to the system.
		AppInitializer.getInstance().startSensorService(app);
		assertEquals(SensorBackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// A second call right after must start nothing, so getNextStartedService returns null.
		AppInitializer.getInstance().startSensorService(app);
		assertNull(shadowOf(app).getNextStartedService());

		SensorStandIn sensor = connectedSensor(sensor(ADDRESS, PLATE));
		// By the time the sensor is connected, the service must run in the foreground with
		// notification id 10.
		assertEquals(10, shadowOf(service.get()).getLastForegroundNotificationId());
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		assertTrue(sensor.isConnected());
	}

	/** Job 20: the scan takes the sensor whose iBeacon data is the account's plate; one of another plate is left. */
	@Test
	public void scanTakesOnlyTheSensorOfTheAccountsPlate() throws Exception {
		// A sensor with another address and plate advertises before the service even starts, so
		// the scan sees it first and must still pass it by.
		SensorStandIn other = sensor("C0:FF:EE:00:00:02", "M-XY 999");
		other.advertise();
		startService();
		SensorStandIn own = sensor(ADDRESS, PLATE);
		own.advertise();

		// The own sensor must get CONNECT within 20000 ms, and the other one must have received no
		// message at all, not merely be disconnected.
		assertNotNull("own sensor not connected", own.awaitReceived(MessageType.CONNECT, 1, 20000));
		assertFalse(other.isConnected());
		assertTrue(other.getReceived().isEmpty());
	}

	/** Job 21: CONNECT/CONNACK session: sensor stored, registered at the backend, pings answered, disconnect handled. */
	@Test
	public void sessionStoresRegistersAndAnswersTheSensor() throws Exception {
		// The sensor reports firmware 9.5, which the backend must record as the string "9.5".
		SensorStandIn sensor = connectedSensor(sensor(ADDRESS, PLATE).firmware(9, 5));
		ProtocolMessage connect = sensor.awaitReceived(MessageType.CONNECT, 1, 0);
		// The first CONNECT must carry connectionMode 1 and the account's alias.
		assertEquals(1, connect.getVariableHeader().getInt("connectionMode"));
		assertEquals(ACCOUNT, connect.getVariableHeader().getString("accountAlias"));

		// Storing the sensor, registering it at the backend and setting the registered flag happen
		// asynchronously, so each is awaited rather than asserted.
		waitFor(() -> ServiceLocator.INSTANCE.getData().getSensorDao().existsByAccountSid(accountSid()));
		waitFor(() -> backend.standIn.account(ACCOUNT).sensors.size() == 1);
		JsonObject registered = backend.standIn.account(ACCOUNT).sensors.get(0);
		assertEquals(ADDRESS, registered.get("sensorEmbeddedID").getAsString());
		assertEquals("9.5", registered.get("sensorFirmwareVersion").getAsString());
		waitFor(() -> ServiceLocator.INSTANCE.getData().getSensorDao().findByAccountSid(accountSid()).isRegisteredInBackend());

		// After advance(2) the app must send at least one PING within 5000 ms.
		advance(2);
		assertNotNull("app answered no PING", sensor.awaitReceived(MessageType.PING, 1, 5000));

		// A dropped link must show up as the SENSOR_DISCONNECTED state.
		sensor.dropConnection();
		waitFor(() -> has(EnvironmentStateEvent.SENSOR_DISCONNECTED));
	}

	/** Job 22: a sensor older than the bundled firmware is flashed block by block; FirmwareUpdateFragment shows the progress. */
	@Test
	public void outdatedSensorIsFlashedWithProgress() throws Exception {
		// The fragment is attached before the flash starts, so its progress text can be read at
		// the end.
		FirmwareUpdateFragment progress = new FirmwareUpdateFragment();
		Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, progress).commitNow();
		// Firmware 2.14 is below the bundled 2.15 image read further down, so the service must
		// start a flash.
		SensorStandIn sensor = sensor(ADDRESS, PLATE).firmware(2, 14).flash(0, 0, 2, 15);
		sensor.advertise();
		startService();

		waitFor(() -> has(EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_STARTED));
		// Clearing the recorded push reference lets the later wait prove the app sent it again
		// after the flash.
		backend.standIn.account(ACCOUNT).pushReference = null;
		// The flash counts as done once FLASH_UMS was published and the update-started state is
		// gone. The sensor's second CONNECT must use connectionMode 9.
		waitFor(() -> published(sensor, PublishType.FLASH_UMS) && !has(EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_STARTED));
		assertEquals(9, sensor.awaitReceived(MessageType.CONNECT, 2, 0).getVariableHeader().getInt("connectionMode"));
		// The bytes the sensor received must equal the bundled 2.15 image exactly.
		try (InputStream image = app.getResources().openRawResource(R.raw.flashable_rls_umd_sensor_release_2_15_p0_image)) {
			assertArrayEquals(ByteUtils.readAll(image), sensor.getFlashedImage());
		}
		waitFor(() -> "15".equals(UmdDbDataAccessHelper.findSensorDataByCode(app, ADDRESS).getSoftwareMinor()));
		// the app's restart after the flash sends the push reference again
		waitFor(() -> backend.standIn.account(ACCOUNT).pushReference != null);
		assertEquals(app.getString(R.string.system_state_update_firmware_finishing),
				((TextView) progress.getView().findViewById(R.id.firmware_progress_information)).getText().toString());
	}

	/** Job 23: an error state in the ping is shown as alert; without pings for 6 s the sensor is disconnected. */
	@Test
	public void watchdogAlertsAndDisconnectsASilentSensor() throws Exception {
		// Watchdog state 0x11 has the error bit 0x10 set, so after the pings an alert with the
		// Bluetooth-module text must be posted.
		SensorStandIn sensor = connectedSensor(sensor(ADDRESS, PLATE).watchdogState(0x11));
		advance(2);
		waitFor(() -> alert() != null);
		assertEquals(app.getString(R.string.watchdog_bluetoothmodule_error),
				alert().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// the monitor's checks run on the app's clock, the time since the last ping is taken from the wall clock
		sensor.stopWatchdog();
		// Real time is taken when the pings stop; at least 4000 ms of it must pass before the
		// disconnect, however far waitAdvancing moves the app's clock.
		long silentSince = System.currentTimeMillis();
		waitAdvancing(() -> has(EnvironmentStateEvent.SENSOR_DISCONNECTED));
		assertTrue(System.currentTimeMillis() - silentSince >= 4000);
		waitFor(() -> !sensor.isConnected());
	}

	/** The sensor alert notification (title watchdog_alert_header), or null. */
	private Notification alert() {
		// Returns the first notification whose title equals watchdog_alert_header. String.valueOf
		// turns a missing title into "null", which matches no real title.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
				.filter(n -> app.getString(R.string.watchdog_alert_header).equals(String.valueOf(n.extras.get(Notification.EXTRA_TITLE))))
				.findFirst().orElse(null);
	}

	/** Job 14: a crash frame above the threshold, then the all-clear, triggers the automatic crash emergency. */
	@Test
	public void crashFrameTriggersTheEmergency() throws Exception {
		// The user must be active before the crash frames are sent.
		SensorStandIn sensor = connectedSensor(sensor(ADDRESS, PLATE));
		assertTrue(has(EnvironmentStateEvent.CURRENT_USER_IS_ACTIVE));
		// Crash index 90 with state 1 (CRITICAL_IMPACT) is above the threshold of 50. The next
		// frame, with state 0, is the all-clear at which the crash is evaluated.
		sensor.sendCrash(90, 1);
		sensor.sendCrash(20, 0);

		// Exactly one CRASH event must reach the backend, marked automatic and carrying index 90
		// as sensorData.
		waitFor(() -> backend.standIn.emergencyEvents().size() == 1);
		JsonObject event = backend.standIn.emergencyEvents().get(0);
		assertEquals("CRASH", event.get("eventType").getAsString());
		assertTrue(event.get("automaticInvocation").getAsBoolean());
		assertEquals(90, event.get("sensorData").getAsInt());
	}

	/** Job 38: Settings "register new sensor" drops the stored sensor and the connection, and searches again. */
	@Test
	public void registerNewSensorFromSettingsSearchesAgain() throws Exception {
		SensorStandIn sensor = connectedSensor(sensor(ADDRESS, PLATE));
		// The sensor row must exist first, so that its removal is observable.
		waitFor(() -> ServiceLocator.INSTANCE.getData().getSensorDao().existsByAccountSid(accountSid()));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		settings.findViewById(R.id.register_new_sensor).performClick();
		// Pressing the positive button and idling the main looper runs the app's whole reaction
		// before the checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The row must be gone at once. The same sensor must then get a second CONNECT within
		// 20000 ms and be stored again.
		assertFalse(ServiceLocator.INSTANCE.getData().getSensorDao().existsByAccountSid(accountSid()));
		assertNotNull("no new search and connect", sensor.awaitReceived(MessageType.CONNECT, 2, 20000));
		waitFor(() -> ServiceLocator.INSTANCE.getData().getSensorDao().existsByAccountSid(accountSid()));
	}

	/** Job 39: Settings "reset sensor" reconnects in setup mode, resets the sensor, marks it RESET and disconnects. */
	@Test
	public void resetFromSettingsResetsTheSensor() throws Exception {
		SensorStandIn sensor = connectedSensor(sensor(ADDRESS, PLATE));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		settings.findViewById(R.id.reset_sensor).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After idling, the latest dialog must be the reset success message.
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.settings_reset_connected_sensor_dialog_success_content),
				shadowOf(result).getMessage().toString());

		// The reset reconnects with connectionMode 9 and publishes RESET_UMS, then disconnects.
		// Afterwards the sensor's plate major must be 0 and the stored status SensorStatus.RESET.
		assertEquals(9, sensor.awaitReceived(MessageType.CONNECT, 2, 10000).getVariableHeader().getInt("connectionMode"));
		waitFor(() -> published(sensor, PublishType.RESET_UMS));
		waitFor(() -> has(EnvironmentStateEvent.SENSOR_DISCONNECTED));
		assertEquals(0, sensor.getPlateMajor());
		assertEquals(SensorStatus.RESET, UmdDbDataAccessHelper.findSensorDataByCode(app, ADDRESS).getStatus());
	}
}
