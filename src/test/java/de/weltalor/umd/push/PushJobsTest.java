/*
 * Robolectric tests check how the app handles push messages, with FirebaseMessaging replaced by
 * ShadowFirebaseMessaging. A message either reaches FCMPushListener directly through
 * PushSupport.deliver, with string fields such as messageCode and accountID, or is queued on
 * backend.standIn with queueMessage(account, code, payload) and fetched later by the app's poll.
 * Assertions read the account table, the notifications posted under fixed ids and the state
 * machine's inactive-user flag. Because that flag is process-wide, setUp resets it from the
 * freshly stored account before any message is delivered.
 */
package de.weltalor.umd.push;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.helper.ActivityHelper;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.layer.app.start.StartActivity;
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.layer.model.database.account.AccountState;
import de.weltalor.umd.layer.model.database.account.AccountType;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;
import push.ShadowFirebaseMessaging;

import static de.weltalor.umd.push.PushSupport.ACCOUNT_NOTIFICATION;
import static de.weltalor.umd.push.PushSupport.INFO_NOTIFICATION;
import static de.weltalor.umd.push.PushSupport.UPDATE_NOTIFICATION;
import static de.weltalor.umd.push.PushSupport.account;
import static de.weltalor.umd.push.PushSupport.deliver;
import static de.weltalor.umd.push.PushSupport.notificationText;
import static de.weltalor.umd.push.PushSupport.notificationTitle;
import static de.weltalor.umd.push.PushSupport.storeAccount;
import static de.weltalor.umd.push.PushSupport.userInactive;
import static de.weltalor.umd.push.PushSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 27-29: push messages by Firebase and by the poll, and the push reference. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseMessaging.class)
public class PushJobsTest {

	/**
	 * Account id used in the Backend rule's string, for the activated account and as the target of
	 * the messages.
	 */
	private static final String MAIN = "100200";

	@Rule
	public final Backend backend = new Backend(MAIN + ":123456:M-AB123");

	private Account main;

	@Before
	public void setUp() {
		main = Fixtures.activatedAccount(backend.standIn, MAIN, "M-AB123");
		// Resets the process-wide inactive flag from the stored ACTIVE account, so userInactive()
		// starts false.
		PushSupport.accountStateChanged();
	}

	/** Job 27: each message Firebase delivers does what its code says; one for another account changes nothing. */
	@Test
	public void firebaseMessagesChangeAccountsAndNotify() throws Exception {
		// A second, guest account with plate K-XY1; the code 3 message is aimed at it below.
		storeAccount("300300", null, AccountType.GUEST, "K-XY1", null);
		JsonObject plate = new JsonObject();
		plate.addProperty("licensePlateNumber", "HH XY 99");
		// The plate change is only held by the backend; delivering code 7 makes the app poll for
		// it.
		backend.standIn.queueMessage(MAIN, 7, plate);

		deliver("messageCode", "7", "accountID", MAIN); // new plate: the app polls after 5 s
		// The app polls about 5 s after code 7, so the wait is needed. The stored plate "HH-XY99"
		// shows that "HH XY 99" is normalised.
		waitFor(() -> "HH-XY99".equals(account(MAIN).getLicensePlate()));
		assertEquals("HH-XY99", account(MAIN).getLicensePlate());

		// Code 9 carries its title and text in the push itself and posts them as the info
		// notification.
		deliver("messageCode", "9", "title", "Wartung", "text", "Heute Nacht kurz offline");
		assertEquals("Wartung", notificationTitle(INFO_NOTIFICATION));
		assertEquals("Heute Nacht kurz offline", notificationText(INFO_NOTIFICATION));

		deliver("messageCode", "3", "accountID", "300300");
		assertEquals(AccountState.DEACTIVATED, account("300300").getState());
		// The deletion text names the guest account by its plate.
		assertEquals("Das Gastkonto K-XY1 wurde gelöscht.", notificationText(ACCOUNT_NOTIFICATION));

		// A code 4 for an account not on the phone leaves MAIN ACTIVE and the earlier account
		// notification in place.
		deliver("messageCode", "4", "accountID", "999999");
		assertEquals(AccountState.ACTIVE, account(MAIN).getState());
		assertEquals("Das Gastkonto K-XY1 wurde gelöscht.", notificationText(ACCOUNT_NOTIFICATION));

		deliver("messageCode", "4", "accountID", MAIN);
		assertEquals(AccountState.ACTIVE_LOCKED, account(MAIN).getState());
		// The lock text already uses the plate the poll applied, HH-XY99.
		assertEquals("Das Konto HH-XY99 wurde gesperrt.", notificationText(ACCOUNT_NOTIFICATION));
		assertTrue(userInactive());

		deliver("messageCode", "5", "accountID", MAIN);
		assertEquals(AccountState.ACTIVE, account(MAIN).getState());
		assertEquals("Das Konto HH-XY99 wurde entsperrt.", notificationText(ACCOUNT_NOTIFICATION));
		assertFalse(userInactive());

		// With reasonCode 2 the deactivation text names an expired usage period; PushRulesTest
		// covers reasonCode 1 and an unknown code.
		deliver("messageCode", "6", "accountID", MAIN, "reasonCode", "2");
		assertEquals(AccountState.DEACTIVATED, account(MAIN).getState());
		assertEquals("Der Nutzungszeitraum des Kontos HH-XY99 ist abgelaufen. Das Konto wurde deaktiviert.",
				notificationText(ACCOUNT_NOTIFICATION));
		assertTrue(userInactive());
	}

	/** Job 27: a lock of the active account switches to the other ACTIVE account, and the overview follows that one. */
	@Test
	public void lockOfActiveAccountLeavesTheNextActiveAccountActive() throws Exception {
		// A second ACTIVE account gives the app one to switch to when MAIN is locked.
		Account other = storeAccount("300300", null, AccountType.GUEST, "K-XY1", null);
		OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
		// These events put the overview into an active protection state, so the checks below show
		// that the switch keeps it active.
		EnvironmentStateMachine.getInstance().reportEvents(RuntimeEnvironment.getApplication(),
				EnvironmentStateEvent.NATIONAL_POSITION, EnvironmentStateEvent.GPS_LOCATION_ENABLED,
				EnvironmentStateEvent.BLUETOOTH_ENABLED, EnvironmentStateEvent.SENSOR_CONNECTED);

		deliver("messageCode", "4", "accountID", MAIN);

		assertEquals(other.getSid(), ServiceLocator.INSTANCE.getData().getActiveAccountSID());
		assertEquals("Das aktive Konto wurde gesperrt. Aktiv ist jetzt das Konto K-XY1.", notificationText(ACCOUNT_NOTIFICATION));
		// Because another ACTIVE account takes over, the user is not flagged inactive, unlike the
		// lock in the previous test.
		assertFalse(userInactive());
		assertFalse(overview.getString(R.string.system_deactivated).equals(
				((TextView) overview.findViewById(R.id.system_activation_state_text)).getText().toString()));
		assertTrue(overview.findViewById(R.id.emergency_call).isEnabled());
		assertTrue(overview.findViewById(R.id.accident_help).isEnabled());
	}

	/** Job 28: the start of a fully activated app polls the messages the backend holds and applies each. */
	@Test
	public void startPollsHeldMessagesAndAppliesThem() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A created guest under MAIN (mainSid set), aimed at by the code 3 message in the queue.
		storeAccount("100200G1", main.getSid(), AccountType.CREATED_GUEST, "M-AB123", "Anna");
		// One above the installed version, so the code 1 message counts as an update;
		// PushRulesTest shows that the same version stores nothing.
		int newVersion = ActivityHelper.getAppPackageInfo(context).versionCode + 1;
		JsonObject plate = new JsonObject();
		plate.addProperty("licensePlateNumber", "B XY 42");
		backend.standIn.queueMessage(MAIN, 7, plate);
		JsonObject version = new JsonObject();
		version.addProperty("version", newVersion);
		backend.standIn.queueMessage(MAIN, 1, version);
		JsonObject announcement = new JsonObject();
		announcement.addProperty("title", "Hinweis");
		announcement.addProperty("text", "Neue Tarife ab Mai");
		backend.standIn.queueMessage(MAIN, 8, announcement);
		JsonObject guestLeft = new JsonObject();
		guestLeft.addProperty("accountID", "100200G1");
		backend.standIn.queueMessage(MAIN, 3, guestLeft);
		// Code 4 with no payload: the lock lands on MAIN, the account the message was queued for.
		backend.standIn.queueMessage(MAIN, 4, null);
		JsonObject other = new JsonObject();
		other.addProperty("accountID", "999999");
		// A code 6 for an account the phone does not hold; MAIN ends ACTIVE_LOCKED rather than
		// DEACTIVATED, so it has no effect.
		backend.standIn.queueMessage(MAIN, 6, other);

		assertFalse(userInactive());
		// With the account fully activated, the start screen goes straight to the overview and the
		// poll starts.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(OverviewActivity.class.getName(), next.getComponent().getClassName());
		// The lock is the last message with an effect, so once it has landed the earlier ones are
		// expected to be applied too.
		waitFor(() -> account(MAIN).getState() == AccountState.ACTIVE_LOCKED);

		// Every queued message was fetched, including the ignored one.
		assertEquals(0, backend.standIn.account(MAIN).pendingMessages.size());
		assertEquals("B-XY42", account(MAIN).getLicensePlate());
		assertEquals(newVersion, ServiceLocator.INSTANCE.getData().getLatestAppVersion());
		assertEquals("Version " + newVersion + " ist verfügbar. Bitte aktualisieren Sie die App.",
				notificationText(UPDATE_NOTIFICATION));
		assertEquals("Neue Tarife ab Mai", notificationText(INFO_NOTIFICATION));
		assertEquals(AccountState.DEACTIVATED, account("100200G1").getState());
		assertEquals(AccountState.ACTIVE_LOCKED, account(MAIN).getState());
		// The lock text uses the plate from the code 7 message queued before it.
		assertEquals("Das Konto B-XY42 wurde gesperrt.", notificationText(ACCOUNT_NOTIFICATION));
		assertTrue(userInactive());
	}

	/** Job 29: a new Firebase token reaches the backend and is stored as the app's push reference. */
	@Test
	public void newTokenReachesBackend() throws Exception {
		// The shadow must report the same token first; PushRulesTest shows that with a null token
		// nothing is sent.
		ShadowFirebaseMessaging.setToken("token");
		PushSupport.listener().onNewToken("token");

		// The local id is stored after the backend has been reached, so waiting on it also covers
		// the backend check below.
		waitFor(() -> "token".equals(ServiceLocator.INSTANCE.getData().getPushRegistrationID()));
		assertEquals("token", backend.standIn.account(MAIN).pushReference);
		assertEquals("token", ServiceLocator.INSTANCE.getData().getPushRegistrationID());
	}
}
