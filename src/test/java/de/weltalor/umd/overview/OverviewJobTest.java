/*
 * Exercises the overview screen under Robolectric by feeding events into the shared
 * EnvironmentStateMachine singleton. After each event it checks the state text and its icon, the
 * fragment in the system information container, the call rows and the drawer entries. In the first
 * two tests the overview is built first and the app is marked initialised before any event is
 * reported. Each report is followed by idle, so the screen's reaction has run before the
 * assertions. The third test changes the SIM's number and serial before the screen is built, so
 * the changed-number dialog appears at creation.
 */
package de.weltalor.umd.overview;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import de.weltalor.umd.R;
import de.weltalor.umd.layer.app.UMDApplication;
import de.weltalor.umd.layer.app.ui.guests.GuestManagementActivity;
import de.weltalor.umd.layer.app.ui.information.InformationActivity;
import de.weltalor.umd.layer.app.ui.overview.BluetoothEnableFragment;
import de.weltalor.umd.layer.app.ui.overview.BluetoothRegistrationFragment;
import de.weltalor.umd.layer.app.ui.overview.FirmwareUpdateFragment;
import de.weltalor.umd.layer.app.ui.overview.SensorRegistrationFragment;
import de.weltalor.umd.layer.app.ui.overview.FunctionalTestFragment;
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity;
import de.weltalor.umd.layer.app.ui.overview.SystemStateActivity;
import de.weltalor.umd.layer.app.ui.overview.SystemStateEmptyFragment;
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestStartActivity;
import de.weltalor.umd.layer.app.ui.settings.SettingsActivity;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.layer.model.database.sensor.Sensor;
import de.weltalor.umd.layer.model.database.sensor.SensorState;
import de.weltalor.umd.service.SensorBackgroundService;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.testing.AppState;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;

import static de.weltalor.umd.overview.Screens.drawerRow;
import static de.weltalor.umd.overview.Screens.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the overview follows the state machine and its drawer opens the screens. */
@RunWith(RobolectricTestRunner.class)
public class OverviewJobTest {

	@Rule
	public Backend backend = new Backend("100200:123456");

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Its sid owns the sensor the first test stores to change the Bluetooth hint.
	 */
	private Account main;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		main = Fixtures.activatedAccount(backend.standIn, "100200", "B-AB 123");
	}

	/**
	 * The fragment now in the system information container; its class shows which hint the state
	 * machine chose.
	 */
	private static Fragment stateFragment(OverviewActivity overview) {
		return overview.getSupportFragmentManager().findFragmentById(R.id.system_information_frame_container);
	}

	@Test
	public void overviewFollowsStateMachineAndDrawerOpensScreens() throws Exception {
		OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
		// on resume the sensor service is started (job 18); its init thread marks the app initialised
		assertEquals(SensorBackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		UMDApplication.Companion.markInitialized();
		TextView stateText = overview.findViewById(R.id.system_activation_state_text);

		EnvironmentStateMachine machine = EnvironmentStateMachine.getInstance();
		// With these four events together, position, GPS, Bluetooth and sensor are all in order,
		// and the state text must read active.
		machine.reportEvents(app, EnvironmentStateEvent.NATIONAL_POSITION, EnvironmentStateEvent.GPS_LOCATION_ENABLED,
				EnvironmentStateEvent.BLUETOOTH_ENABLED, EnvironmentStateEvent.SENSOR_CONNECTED);
		idle();
		assertEquals(overview.getString(R.string.system_active), stateText.getText().toString());
		// Index 0 of the compound drawables is the icon left of the text; it must come from the
		// active-state drawable.
		assertEquals(R.drawable.ic_action_state_active, shadowOf(stateText.getCompoundDrawables()[0]).getCreatedFromResId());
		assertTrue(stateFragment(overview) instanceof SystemStateEmptyFragment);
		assertTrue(overview.findViewById(R.id.emergency_call).isEnabled());
		assertEquals(overview.getString(R.string.emergency_call_aid), ((TextView) overview.findViewById(R.id.emergency_call_text_view)).getText().toString());

		// Bluetooth switched off and no sensor stored yet: the registration hint is shown
		machine.reportEvent(app, EnvironmentStateEvent.BLUETOOTH_DISABLED);
		idle();
		assertTrue(stateFragment(overview) instanceof BluetoothRegistrationFragment);
		// with a stored sensor it only asks to switch Bluetooth on, and a tap does so
		ServiceLocator.INSTANCE.getData().getSensorDao().insert(new Sensor(0, main.getSid(), System.currentTimeMillis(), "1",
				"2", "5", "1", SensorState.VALID, "00:11:22:33:44:55", true));
		// The adapter is also switched off in the shadow, so the later tap can be seen to turn it
		// on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Reported after the insert, so the overview re-evaluates with the stored sensor present
		// and shows the enable hint instead of the registration hint.
		machine.reportEvent(app, EnvironmentStateEvent.DATA_CONNECTION_ACTIVE);
		idle();
		assertTrue(stateFragment(overview) instanceof BluetoothEnableFragment);
		overview.findViewById(R.id.system_state_text).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

		// SIM gone: inactive, both call rows disabled
		machine.reportEvent(app, EnvironmentStateEvent.SIM_INVALID);
		idle();
		assertEquals(overview.getString(R.string.system_inactive), stateText.getText().toString());
		assertFalse(overview.findViewById(R.id.emergency_call).isEnabled());
		assertFalse(overview.findViewById(R.id.accident_help).isEnabled());

		// abroad: the emergency row names the international number
		machine.reportEvents(app, EnvironmentStateEvent.SIM_VALID, EnvironmentStateEvent.INTERNATIONAL_POSITION);
		// SIM_VALID is reported together with the foreign position, so the SIM is no longer what
		// decides the emergency row's text.
		idle();
		assertEquals(overview.getString(R.string.emergency_international_call_number),
				((TextView) overview.findViewById(R.id.emergency_call_text_view)).getText().toString());

		// tap on the state text -> system state screen (job 33)
		stateText.performClick();
		assertEquals(SystemStateActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());

		// drawer: main user sees all items, each opens its screen; debug only as the bool says (false here)
		drawerRow(overview, R.string.information_name).performClick();
		assertEquals(InformationActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
		drawerRow(overview, R.string.manage_guests_user_name).performClick();
		assertEquals(GuestManagementActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
		drawerRow(overview, R.string.settings_name).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
		assertFalse(overview.getResources().getBoolean(R.bool.debug_location_screen));
		assertNull(drawerRow(overview, R.string.debug_name));
	}

	@Test
	public void stateFragmentFollowsTheCodesOrder() throws Exception {
		OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
		UMDApplication.Companion.markInitialized();
		EnvironmentStateMachine machine = EnvironmentStateMachine.getInstance();
		// firmware flash (job 22): progress from the flash's status messages
		machine.reportEvents(app, EnvironmentStateEvent.BLUETOOTH_ENABLED, EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_STARTED);
		idle();
		assertTrue(stateFragment(overview) instanceof FirmwareUpdateFragment);
		Bundle progress = new Bundle();
		// Message 3 of 12 gives 3/12 = 0.25, shown as 25% followed by both counts.
		progress.putInt("FirmwareCurrentMessage", 3);
		progress.putInt("FirmwareAllMessageCount", 12);
		// processEvent carries the bundle with the counts, which reportEvent has no way to pass.
		machine.processEvent(app, progress, EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_STATUS);
		idle();
		assertEquals("25% (Update Paket 3/12 übertragen)",
				((TextView) overview.findViewById(R.id.firmware_progress_information)).getText().toString());
		// sensor registration beats the firmware update; an unverified number beats everything
		machine.reportEvent(app, EnvironmentStateEvent.SENSOR_REGISTRATION_INITIATED);
		idle();
		assertTrue(stateFragment(overview) instanceof SensorRegistrationFragment);
		// The unverified number overrides the pending sensor registration and switches the state
		// text to deactivated.
		machine.reportEvent(app, EnvironmentStateEvent.PHONE_NUMBER_NOT_VALIDATED);
		idle();
		assertTrue(stateFragment(overview) instanceof FunctionalTestFragment);
		assertEquals(overview.getString(R.string.system_deactivated),
				((TextView) overview.findViewById(R.id.system_activation_state_text)).getText().toString());
		// register account is refused while a sensor is being registered
		assertFalse(drawerRow(overview, R.string.register_account_name).isEnabled());
		// the function test hint leads to the function test (job 9)
		overview.findViewById(R.id.system_state_text).performClick();
		// The hint's tap target is the same state text that showed the Bluetooth hint earlier; now
		// it starts the function test.
		assertEquals(FunctionTestStartActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changedNumberAsksForANewFunctionTest() throws Exception {
		// another SIM with another number is in the phone than the one the account was tested with
		ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
		// Number and serial differ from those the fixture account was set up with, so building the
		// overview opens the dialog at once.
		telephony.setLine1Number("+4917099999999");
		telephony.setSimSerialNumber("8949000000000000002");
		OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(overview.getString(R.string.mobile_number_changed_text), shadowOf(dialog).getMessage().toString());
		// Confirming with the positive button leads straight to the function test start screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(FunctionTestStartActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
	}
}
