/*
 * Changes the phone's state through Robolectric shadows and checks what follows: the state
 * machine's flags and overall state, the overview title, the ongoing notification and the rows of
 * the system state screen. Each helper first changes the shadowed system value, then sends the
 * broadcast the platform would send, then waits for the flag that matches the new value. Receivers
 * that read the system on their own therefore already see the change. startWatch must run first in
 * every test, because the helpers' waits assume the service and the state machine are already
 * running.
 */
package de.weltalor.umd.env;

import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import de.weltalor.umd.R;
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity;
import de.weltalor.umd.layer.app.ui.overview.SystemStateActivity;
import de.weltalor.umd.service.SensorBackgroundService;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 24, 25, 33: phone changes reach the state machine, the ongoing notification and the system state screen. */
@RunWith(RobolectricTestRunner.class)
public class StateWatchTest extends EnvTestBase {

	/** The sensor service as job 18 starts it (receivers, initialisation), with the sensor connected in Germany. */
	private void startWatch() throws Exception {
		// Flags 0 and start id 1. The service is started before the app is initialised, which is
		// the order job 18 uses.
		Robolectric.buildService(SensorBackgroundService.class).create().startCommand(0, 1);
		initializeApp();
		// the subscription monitor asks for the service state 5 s after the SIM subscription is reported
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Network availability depends on the service state, which is only asked for once the five
		// seconds have passed.
		waitFor(() -> has(EnvironmentStateEvent.TELEPHONE_NETWORK_AVAILABLE));
		// Setup already supplies a national position and GPS, so a reported sensor is enough to
		// reach ACTIVE.
		EnvironmentStateMachine.getInstance().reportEvent(app, EnvironmentStateEvent.SENSOR_CONNECTED);
		assertState(EnvironmentStateType.ACTIVE);
	}

	private void airplane(boolean on) throws Exception {
		// The setting is written before the broadcast goes out, so a receiver reading
		// Settings.Global gets the same value as the intent's state extra.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
		// The wait is for the flag that matches the new value, not for any change, so a stale
		// opposite flag does not satisfy it.
		waitFor(() -> has(on ? EnvironmentStateEvent.AIRPLANE_MODE_ENABLED : EnvironmentStateEvent.AIRPLANE_MODE_DISABLED));
	}

	private void sim(int simState) throws Exception {
		telephony().setSimState(simState);
		// The intent is sent by its action string and carries no extras, so the new SIM state
		// reaches the receiver only through the shadowed TelephonyManager.
		app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		// Only SIM_STATE_READY counts as valid here; any other state, for example
		// SIM_STATE_ABSENT, is waited for as SIM_INVALID.
		waitFor(() -> has(simState == TelephonyManager.SIM_STATE_READY ? EnvironmentStateEvent.SIM_VALID : EnvironmentStateEvent.SIM_INVALID));
	}

	private void bluetooth(boolean on) throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
		waitFor(() -> has(on ? EnvironmentStateEvent.BLUETOOTH_ENABLED : EnvironmentStateEvent.BLUETOOTH_DISABLED));
	}

	private void gps(boolean on) throws Exception {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		// PROVIDERS_CHANGED_ACTION carries no provider state, so the receiver has to read it from
		// the shadowed location manager.
		app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		waitFor(() -> has(on ? EnvironmentStateEvent.GPS_LOCATION_ENABLED : EnvironmentStateEvent.GPS_LOCATION_DISABLED));
	}

	/** The state text of the overview, when it is open. */
	private TextView overviewTitle;

	/**
	 * Idles first so that state and UI updates posted to the main looper have landed. The title is
	 * checked only once a test has opened the overview.
	 */
	private void assertState(EnvironmentStateType expected) {
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(expected, EnvironmentStateMachine.getCurrentState());
		if (overviewTitle != null) {
			assertEquals(app.getString(EnvironmentStateMachine.getTitleId(expected)), overviewTitle.getText().toString());
		}
	}

	/** Job 24: each phone change sets its flag pair and moves the overall state and the overview title. */
	@Test
	public void eachPhoneChangeMovesTheOverallStateAndBack() throws Exception {
		startWatch();
		// Keeping the view in the field makes every later assertState check the title text as
		// well.
		overviewTitle = Robolectric.buildActivity(OverviewActivity.class).setup().get().findViewById(R.id.system_activation_state_text);
		assertState(EnvironmentStateType.ACTIVE);

		airplane(true);
		// Airplane mode deactivates before every other rule.
		assertState(EnvironmentStateType.DEACTIVATED);
		airplane(false);
		assertState(EnvironmentStateType.ACTIVE);

		sim(TelephonyManager.SIM_STATE_ABSENT);
		// Without a SIM the state is INACTIVE even though the sensor is connected.
		assertState(EnvironmentStateType.INACTIVE);
		sim(TelephonyManager.SIM_STATE_READY);
		assertState(EnvironmentStateType.ACTIVE);

		gps(false);
		// A national position and the sensor without GPS give LIMITED.
		assertState(EnvironmentStateType.LIMITED);
		gps(true);
		assertState(EnvironmentStateType.ACTIVE);

		// Bluetooth and battery are watched, but the overall state does not depend on them
		bluetooth(false);
		assertState(EnvironmentStateType.ACTIVE);
		bluetooth(true);

		battery(10, 0);
		// Level 10 falls in the 0 to 20 band, so the group becomes 20.
		waitFor(() -> EnvironmentStateMachine.getInstance().getBatteryGroup() == 20);
		battery(80, 2);
		// Plugged value 2 is non-zero, so the battery counts as charging, and level 80 falls in
		// the 41 to 100 band.
		waitFor(() -> has(EnvironmentStateEvent.BATTERY_CHARGING) && EnvironmentStateMachine.getInstance().getBatteryGroup() == 100);
		assertState(EnvironmentStateType.ACTIVE);
	}

	/** Job 25: the ongoing notification (id 10) follows the state; a tap opens the system state screen. */
	@Test
	public void notificationFollowsTheState() throws Exception {
		startWatch();
		// The ongoing notification is checked by its title, text and small-icon resources.
		assertNotification(R.string.system_active, R.string.system_active_explanation, R.drawable.ic_perm_notification_active);
		Notification notification = stateNotification();
		assertEquals("UMD-SystemState-Foreground-2", notification.getChannelId());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		PendingIntent tap = notification.contentIntent;
		// The saved intents are the pending intent's stack, and its last entry is the screen that
		// a tap opens.
		Intent[] stack = shadowOf(tap).getSavedIntents();
		assertEquals(SystemStateActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());

		sim(TelephonyManager.SIM_STATE_ABSENT);
		assertNotification(R.string.system_inactive, R.string.system_inactive_explanation, R.drawable.ic_perm_notification_inactive);
		airplane(true);
		// The SIM is still absent here, so DEACTIVATED wins over INACTIVE.
		assertNotification(R.string.system_deactivated, R.string.system_deactivated_explanation, R.drawable.ic_perm_notification_deactivated);
		airplane(false);
		// Airplane mode is switched off before the SIM comes back, so only the SIM change is left
		// to move the state back to active.
		sim(TelephonyManager.SIM_STATE_READY);
		assertNotification(R.string.system_active, R.string.system_active_explanation, R.drawable.ic_perm_notification_active);
	}

	private void assertNotification(int title, int text, int icon) {
		Notification notification = stateNotification();
		assertEquals(app.getString(title), shadowOf(notification).getContentTitle().toString());
		assertEquals(app.getString(text), shadowOf(notification).getContentText().toString());
		assertEquals(icon, notification.getSmallIcon().getResId());
	}

	/** Job 33: each row of the system state screen shows the phone's real state and follows its changes. */
	@Test
	public void systemStateScreenShowsThePhonesState() throws Exception {
		startWatch();
		SystemStateActivity screen = Robolectric.buildActivity(SystemStateActivity.class).setup().get();
		// The header text holds the app's version name.
		assertEquals("App-Version 1.0", ((TextView) screen.findViewById(R.id.system_validation_app_version_header)).getText().toString());
		assertRow(screen, R.id.system_validation_airplane_mode_context, R.string.system_validation_airplane_mode_disabled, true);
		assertRow(screen, R.id.system_validation_bluetooth_context, R.string.system_validation_bluetooth_enabled, true);
		assertRow(screen, R.id.system_validation_sim_context, R.string.system_validation_sim_valid, true);
		assertRow(screen, R.id.system_validation_location_context, R.string.system_validation_location_service_enabled, true);
		assertRow(screen, R.id.system_validation_foreign_country_context, R.string.system_validation_country_national, true);
		// The version row takes no tag, so for it assertRow checks only the text.
		assertRow(screen, R.id.system_validation_app_version_info, R.string.system_validation_no_app_version_available, true);

		bluetooth(false);
		assertRow(screen, R.id.system_validation_bluetooth_context, R.string.system_validation_bluetooth_disabled, false);
		gps(false);
		assertRow(screen, R.id.system_validation_location_context, R.string.system_validation_location_service_gps_disabled, false);
		sim(TelephonyManager.SIM_STATE_ABSENT);
		assertRow(screen, R.id.system_validation_sim_context, R.string.system_validation_sim_invalid, false);

		// airplane mode blocks every other test: the rows say they cannot be checked
		airplane(true);
		assertRow(screen, R.id.system_validation_airplane_mode_context, R.string.system_validation_airplane_mode_enabled, false);
		assertRow(screen, R.id.system_validation_bluetooth_context, R.string.system_validation_bluetooth_impossible, false);
		// In airplane mode the SIM row is checked through its enabled flag, not its text.
		assertTrue(!screen.findViewById(R.id.system_validation_sim_context).isEnabled());

		// Airplane mode is switched off first so that the rows after it can be checked again.
		airplane(false);
		bluetooth(true);
		gps(true);
		sim(TelephonyManager.SIM_STATE_READY);
		assertRow(screen, R.id.system_validation_airplane_mode_context, R.string.system_validation_airplane_mode_disabled, true);
		assertRow(screen, R.id.system_validation_bluetooth_context, R.string.system_validation_bluetooth_enabled, true);
		assertRow(screen, R.id.system_validation_location_context, R.string.system_validation_location_service_enabled, true);
		assertRow(screen, R.id.system_validation_sim_context, R.string.system_validation_sim_valid, true);
		assertTrue(screen.findViewById(R.id.system_validation_sim_context).isEnabled());
	}

	/**
	 * The tag of a row holds the resource id of its accept or cancel icon. The app version row has
	 * no such tag and is left out.
	 */
	private void assertRow(SystemStateActivity screen, int row, int text, boolean accepted) {
		TextView view = screen.findViewById(row);
		assertEquals(app.getString(text), view.getText().toString());
		if (row != R.id.system_validation_app_version_info) {
			assertEquals(accepted ? R.drawable.ic_action_accept : R.drawable.ic_action_cancel, view.getTag());
		}
	}
}
