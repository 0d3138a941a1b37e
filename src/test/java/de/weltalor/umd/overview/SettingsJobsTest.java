/*
 * Robolectric tests drive the settings screen and the support log against the Backend rule and the
 * app's shared data layer. Each test starts from AppState.reset and one activated account made by
 * Fixtures. It then either opens SettingsActivity through the overview drawer
 * (Screens.openFromDrawer) or builds it directly. It clicks views and checks started intents, the
 * latest alert dialog, the sensor and log tables, and events raised on the process-wide
 * EnvironmentStateMachine. Dialog answers go through answerYes, which idles the main looper so the
 * button's work has run before the next assertion.
 */
package de.weltalor.umd.overview;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import de.weltalor.umd.R;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.f.b.c.e.support.SupportLogger;
import de.weltalor.umd.layer.app.ui.registration.mobileNumber.RegisterMobileNumberActivity;
import de.weltalor.umd.layer.app.ui.settings.SettingsActivity;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.layer.model.database.account.AccountState;
import de.weltalor.umd.layer.model.database.sensor.Sensor;
import de.weltalor.umd.layer.model.database.sensor.SensorState;
import de.weltalor.umd.layer.model.database.supportLog.SupportLogType;
import de.weltalor.umd.statehandler.EnvironmentStateData;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.testing.AppState;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;

import static de.weltalor.umd.overview.Screens.openFromDrawer;
import static de.weltalor.umd.overview.Screens.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 37 (settings, incl. register-new-sensor and reset-sensor questions) and 40 (support log). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000 = 86,400,000), used to date support log entries
	 * 8 days and 1 day back.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Backend rule whose standIn setUp hands to Fixtures.activatedAccount.
	 */
	@Rule
	public Backend backend = new Backend("100200:123456");

	private Account main;

	@Before
	public void setUp() throws Exception {
		// Runs before the account is made, so the reset cannot clear the account this test relies
		// on.
		AppState.reset();
		// The account id "100200" given here is the one the mail subject is expected to carry in
		// the support log test.
		main = Fixtures.activatedAccount(backend.standIn, "100200", "B-AB 123");
	}

	/**
	 * Acts only on the most recent dialog, so it must follow right after the click that opened the
	 * question; the idle lets the positive button's reaction finish.
	 */
	private static void answerYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Because it reads the latest dialog, after answerYes it returns whatever dialog the answer
	 * itself opened, as in the reset failure case.
	 */
	private static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void settingsShowNumberChangeItAndAskBeforeSensorActions() throws Exception {
		// A VALID sensor stored for the main account gives register-new-sensor something to let
		// go; the check after the answer expects no sensor left for this sid.
		ServiceLocator.INSTANCE.getData().getSensorDao().insert(new Sensor(0, main.getSid(), System.currentTimeMillis(), "1",
				"2", "5", "1", SensorState.VALID, "00:11:22:33:44:55", true));
		List<EnvironmentStateEvent> raised = new ArrayList<>();
		// The handler runs on the main looper and reads the event from the EnvironmentStateData in
		// message.obj. Only START_SENSOR_SCANNING is registered, so raised can hold only that
		// event.
		Handler listener = new Handler(Looper.getMainLooper(), message -> raised.add(((EnvironmentStateData) message.obj).getEvent()));
		EnvironmentStateMachine.getInstance().addHandler(listener, EnvironmentStateEvent.START_SENSOR_SCANNING);

		// Going through the drawer also checks that the settings entry starts SettingsActivity.
		SettingsActivity settings = openFromDrawer(R.string.settings_name, SettingsActivity.class);
		assertEquals(settings.getString(R.string.settings_current_registered_mobile_number, Fixtures.MOBILE_NUMBER),
				((TextView) settings.findViewById(R.id.current_registered_mobilenumber)).getText().toString());
		String sensorSection = ((TextView) settings.findViewById(R.id.sensor_setting_section)).getText().toString();
		// The section heading is compared with a literal German text rather than a resource.
		assertEquals("Sensoreinstellungen", sensorSection);

		settings.findViewById(R.id.change_registered_mobilenumber).performClick();
		// getNextStartedActivity consumes the intent, so the number change must start its screen
		// at once, without a dialog.
		assertEquals(RegisterMobileNumberActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// register a new sensor: asked first, then the stored sensor is let go and scanning starts
		assertTrue(settings.findViewById(R.id.register_new_sensor).isClickable());
		settings.findViewById(R.id.register_new_sensor).performClick();
		// The click only asks; nothing is raised or deleted until the positive answer.
		assertEquals(settings.getString(R.string.settings_register_new_sensor_dialog_content), latestDialogMessage());
		answerYes();
		// Exactly one scanning event is expected, and the sensor row must be gone by then.
		assertEquals(List.of(EnvironmentStateEvent.START_SENSOR_SCANNING), raised);
		assertFalse(ServiceLocator.INSTANCE.getData().getSensorDao().existsByAccountSid(main.getSid()));
		// Removed here so the SENSOR_CONNECTED report below, and later tests, no longer add to
		// raised.
		EnvironmentStateMachine.getInstance().removeHandler(listener);

		// reset: only offered while a sensor is connected; without a prepared session it fails
		assertFalse(settings.findViewById(R.id.reset_sensor).isClickable());
		// Reporting SENSOR_CONNECTED and idling lets the screen react and make the reset row
		// clickable.
		EnvironmentStateMachine.getInstance().reportEvent(settings, EnvironmentStateEvent.SENSOR_CONNECTED);
		idle();
		assertTrue(settings.findViewById(R.id.reset_sensor).isClickable());
		settings.findViewById(R.id.reset_sensor).performClick();
		answerYes();
		// After the yes, the latest dialog is the failure message, because no sensor session was
		// prepared.
		assertEquals(settings.getString(R.string.settings_reset_connected_sensor_dialog_fail_content), latestDialogMessage());
	}

	@Test
	public void numberOfAnInvalidAccountCannotBeChanged() throws Exception {
		main.setState(AccountState.DEACTIVATED);
		// The state change is written to the account table so that the screen built next reads
		// DEACTIVATED.
		ServiceLocator.INSTANCE.getData().getAccountDao().updateAccount(main);
		// Built directly rather than through the drawer; only the invalid-account behaviour is
		// under test.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(settings.getString(R.string.setting_account_is_not_valid_number_message),
				((TextView) settings.findViewById(R.id.current_registered_mobilenumber)).getText().toString());
		settings.findViewById(R.id.change_registered_mobilenumber).performClick();
		// For an invalid account no screen is started; a dialog explains instead.
		assertEquals(null, shadowOf(settings).getNextStartedActivity());
		assertEquals(settings.getString(R.string.setting_account_is_not_valid_dialog_message), latestDialogMessage());
	}

	@Test
	public void supportLogKeepsSevenDaysAndIsMailedFromSettings() throws Exception {
		// The logger comes from the framework ServiceLocator, while the entries are read through
		// the core one; the count below checks that both reach the same log table.
		SupportLogger supportLogger = de.weltalor.umd.framework.core.service.ServiceLocator.instance.getSupportLogger();
		long now = System.currentTimeMillis();
		// Entries at now − 8 days, now − 1 day and now: only the last two are within seven days,
		// so the count of 2 shows the oldest was dropped.
		supportLogger.log(now - 8 * DAY, SupportLogType.SENSOR_REGISTERED);
		supportLogger.log(now - DAY, SupportLogType.SENSOR_CONNECTED);
		supportLogger.log(now, SupportLogType.SENSOR_DISCONNECTED);
		assertEquals(2, ServiceLocator.INSTANCE.getData().getSupportLogDao().getLogsSince(0).size());

		SettingsActivity settings = openFromDrawer(R.string.settings_name, SettingsActivity.class);
		settings.findViewById(R.id.send_logs).performClick();
		// The send button starts a chooser that wraps the mail intent, so the mail is read from
		// its EXTRA_INTENT.
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(settings.getString(R.string.umd_log_support_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject is formatted with the main account id.
		assertEquals(settings.getString(R.string.settings_send_bluetooth_logs_email_subject, "100200"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String report = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The report is framed by start and end markers, and each entry appears after "| ", as the
		// contains checks show.
		assertTrue(report.startsWith("### LOG START") && report.endsWith("### LOG END"));
		assertTrue(report.contains("| SENSOR_CONNECTED") && report.contains("| SENSOR_DISCONNECTED"));
		// The entry older than seven days is missing from the mailed report as well as from the
		// table.
		assertFalse(report.contains("SENSOR_REGISTERED"));
	}

	@Test
	public void emptySupportLogSaysSo() throws Exception {
		// No entries are logged in this test, so the report must carry the no-logs text.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.send_logs).performClick();
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(settings.getString(R.string.settings_send_bluetooth_logs_no_logs_are_avaliable)));
	}
}
