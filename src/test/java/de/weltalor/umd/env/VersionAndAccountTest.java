/*
 * Covers two state changes that come from outside the phone's hardware. First, the stored required
 * version is raised above the installed one and the state determination is run again; the state,
 * the overview title, the update notification 21 and the version row's store link must follow, and
 * lowering the value must undo it. Second, the main account is stored as not valid yet; the app
 * must come up DEACTIVATED with an account notice. Moving the last check a day ahead must then
 * make the account active, post notification 20 and switch the ongoing notification's tap target.
 */
package de.weltalor.umd.env;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity;
import de.weltalor.umd.layer.app.ui.overview.SystemStateActivity;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.layer.model.database.account.AccountState;
import de.weltalor.umd.platform.android.storage.preferences.AppSettings;
import de.weltalor.umd.service.SensorBackgroundService;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateType;
import de.weltalor.umd.statehandler.StateDeterminationTask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 30 and 31: a required app update and an account whose validity starts. */
@RunWith(RobolectricTestRunner.class)
public class VersionAndAccountTest extends EnvTestBase {

	/**
	 * Gives the class name of the last intent in the notification's pending-intent stack, which is
	 * the screen a tap opens.
	 */
	private static String tapTarget(Notification notification) {
		Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
		return stack[stack.length - 1].getComponent().getClassName();
	}

	/** Job 30: a newer required version makes the state "update required"; the screen links to the store. */
	@Test
	public void requiredUpdateIsShownAndLinksToTheStore() throws Exception {
		initializeApp();
		// No sensor is reported in this test, so the state starts at MANUAL and not ACTIVE.
		assertEquals(EnvironmentStateType.MANUAL, EnvironmentStateMachine.getCurrentState());
		int installed = ServiceLocator.INSTANCE.getData().getInstalledVersion();

		// as a NEW_VERSION push message stores it
		AppSettings.getInstance().setRequiredAppVersion(installed + 1);
		// Storing the version does not move the state by itself; the determination has to run
		// again.
		new StateDeterminationTask(app).execute();
		waitFor(() -> has(EnvironmentStateEvent.APP_UPDATE_IS_REQUIRED));
		assertEquals(EnvironmentStateType.MANUAL_NEW_APP_VERSION, EnvironmentStateMachine.getCurrentState());
		TextView title = Robolectric.buildActivity(OverviewActivity.class).setup().get().findViewById(R.id.system_activation_state_text);
		assertEquals(app.getString(R.string.system_manual_new_app_version), title.getText().toString());
		Notification update = shadowOf((android.app.NotificationManager) app.getSystemService(NOTIFICATION_SERVICE)).getNotification(21);
		assertEquals(app.getString(R.string.push_new_app_version_header), shadowOf(update).getContentTitle().toString());
		// The message format is filled with the required version number, installed + 1.
		assertEquals(String.format(app.getString(R.string.push_new_app_version_message), installed + 1),
				shadowOf(update).getContentText().toString());

		SystemStateActivity screen = Robolectric.buildActivity(SystemStateActivity.class).setup().get();
		TextView versionRow = screen.findViewById(R.id.system_validation_app_version_info);
		assertEquals(app.getString(R.string.system_validation_new_app_version_available), versionRow.getText().toString());
		// The click starts the activity, and getNextStartedActivity then takes that intent off the
		// shadow's queue.
		versionRow.performClick();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// no store app on this phone: the web store
		assertEquals("https://play.google.com/store", store.getDataString());

		// A required version equal to the installed one counts as no update required.
		AppSettings.getInstance().setRequiredAppVersion(installed);
		new StateDeterminationTask(app).execute();
		waitFor(() -> has(EnvironmentStateEvent.APP_UPDATE_IS_NOT_REQUIRED));
		assertEquals(EnvironmentStateType.MANUAL, EnvironmentStateMachine.getCurrentState());
		assertEquals(app.getString(R.string.system_manual), title.getText().toString());
	}

	/** Job 31: a main account not valid yet becomes active once its start time has passed, with a notification. */
	@Test
	public void accountBecomesActiveWhenItsStartTimeHasPassed() throws Exception {
		Account account = ServiceLocator.INSTANCE.getData().getAccountDao().findAccountBySid(ServiceLocator.INSTANCE.getData().getActiveAccountSID());
		// The entity is changed and written back before the service starts, so the start-up check
		// sees the account as not valid yet.
		account.setState(AccountState.NOT_VALID_YET);
		// valid from in one hour: the check at start (the first poll's) leaves it waiting
		account.setValidFrom(System.currentTimeMillis() + 3600000);
		ServiceLocator.INSTANCE.getData().getAccountDao().updateAccount(account);
		// Starting the service first means the ongoing notification 10 exists once the app is
		// initialised.
		Robolectric.buildService(SensorBackgroundService.class).create().startCommand(0, 1);
		initializeApp();
		// An inactive user deactivates the state.
		assertEquals(EnvironmentStateType.DEACTIVATED, EnvironmentStateMachine.getCurrentState());
		Notification ongoing = stateNotification();
		assertEquals(app.getString(R.string.system_account_not_active_yet_notification_header), shadowOf(ongoing).getContentTitle().toString());
		// While the account is not active yet, a tap opens the overview rather than the system
		// state screen.
		assertEquals(OverviewActivity.class.getName(), tapTarget(ongoing));

		// the first check of the next day (a screen's onResume or a poll) starts the account guardian
		AccountManager.getInstance().updateLastCheck(app, System.currentTimeMillis() + 24 * 3600000L);
		waitFor(() -> has(EnvironmentStateEvent.CURRENT_USER_IS_ACTIVE));
		// The account is read again through the DAO, so the check sees the stored state rather
		// than the local copy.
		assertEquals(AccountState.ACTIVE, ServiceLocator.INSTANCE.getData().getAccountDao().findAccountBySid(account.getSid()).getState());
		assertEquals(EnvironmentStateType.MANUAL, EnvironmentStateMachine.getCurrentState());
		// the guardian thread reports the state before it posts its notification
		android.app.NotificationManager notifications = (android.app.NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
		// The state flag can be set before notification 20 is posted, so the notification is
		// waited for on its own.
		waitFor(() -> shadowOf(notifications).getNotification(20) != null);
		Notification changed = shadowOf(notifications).getNotification(20);
		assertEquals(app.getString(R.string.account_monitor_header), shadowOf(changed).getContentTitle().toString());
		// The message is filled with the account's number plate.
		assertEquals(String.format(app.getString(R.string.account_monitor_single_account_changed), "B-AB 123"),
				shadowOf(changed).getContentText().toString());
		ongoing = stateNotification();
		assertEquals(app.getString(R.string.system_manual), shadowOf(ongoing).getContentTitle().toString());
		// Once the account is active, a tap opens the system state screen.
		assertEquals(SystemStateActivity.class.getName(), tapTarget(ongoing));
	}

	/**
	 * Lets the system-service lookups in the update test name the notification service without the
	 * Context class name.
	 */
	private static final String NOTIFICATION_SERVICE = android.content.Context.NOTIFICATION_SERVICE;
}
