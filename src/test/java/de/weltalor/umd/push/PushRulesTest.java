/*
 * Robolectric tests pin the rules the push jobs depend on: codes and fields that are ignored,
 * which reason code picks which text, version limits on announcements and updates, refusal by the
 * server, when a push reference is sent, and how PollScheduler delays polls around skip intervals.
 * Messages are delivered through PushSupport or queued on backend.standIn and fetched by poll().
 * Since PushSupport.waitFor returns after 20 s without failing, a condition that never holds shows
 * up only in the assertion that follows.
 */
package de.weltalor.umd.push;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.weltalor.umd.activity.helper.ActivityHelper;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.env.message.GcmMessageProcessor;
import de.weltalor.umd.layer.model.database.account.AccountState;
import de.weltalor.umd.layer.model.database.account.AccountType;
import de.weltalor.umd.poll.PollScheduler;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;
import push.ShadowFirebaseMessaging;

import static de.weltalor.umd.push.PushSupport.ACCOUNT_NOTIFICATION;
import static de.weltalor.umd.push.PushSupport.INFO_NOTIFICATION;
import static de.weltalor.umd.push.PushSupport.account;
import static de.weltalor.umd.push.PushSupport.deliver;
import static de.weltalor.umd.push.PushSupport.notificationText;
import static de.weltalor.umd.push.PushSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the push jobs rest on: reason texts, ignored codes, version gating, server refusals, skip intervals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseMessaging.class)
public class PushRulesTest {

	private static final String MAIN = "100200";

	@Rule
	public final Backend backend = new Backend(MAIN + ":123456:M-AB123");

	private Context context;

	@Before
	public void setUp() {
		Fixtures.activatedAccount(backend.standIn, MAIN, "M-AB123");
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * A poll at delay 0. An empty queue shows the messages were fetched, not yet applied, so the
	 * short sleep and the wait for the info notification give processing time. It only suits tests
	 * that expect an info notification.
	 */
	private void poll() throws Exception {
		GcmMessageProcessor.getInstance().schedulePolling(context, 0);
		waitFor(() -> backend.standIn.account(MAIN).pendingMessages.isEmpty());
		Thread.sleep(300);
		waitFor(() -> notificationText(INFO_NOTIFICATION) != null);
	}

	@Test
	public void unknownCodesAreIgnoredAndReasonCodesPickTheText() {
		// An unknown code, code 2 with testSuccessful false, and code 4 without accountID must
		// each leave MAIN ACTIVE and post no account notification.
		deliver("messageCode", "42", "accountID", MAIN);
		deliver("messageCode", "2", "accountID", MAIN, "testSuccessful", "false");
		deliver("messageCode", "4");
		assertEquals(AccountState.ACTIVE, account(MAIN).getState());
		assertNull(notificationText(ACCOUNT_NOTIFICATION));

		// reasonCode 1 picks the plain deactivation text with the plate M-AB123.
		deliver("messageCode", "6", "accountID", MAIN, "reasonCode", "1");
		assertEquals(AccountState.DEACTIVATED, account(MAIN).getState());
		assertEquals("Das Konto M-AB123 wurde deaktiviert.", notificationText(ACCOUNT_NOTIFICATION));
		// A second main user is needed because MAIN is already deactivated; reasonCode 7 picks the
		// unknown-reason text.
		PushSupport.storeAccount("100201", null, AccountType.MAIN_USER, "M-CD1", null);
		deliver("messageCode", "6", "accountID", "100201", "reasonCode", "7");
		assertEquals("Das Konto M-CD1 wurde aus unbekanntem Grund deaktiviert.", notificationText(ACCOUNT_NOTIFICATION));
	}

	@Test
	public void announcementForOlderAppVersionsIsNotShown() throws Exception {
		int installed = ActivityHelper.getAppPackageInfo(context).versionCode;
		JsonObject forAll = new JsonObject();
		forAll.addProperty("title", "Hinweis");
		forAll.addProperty("text", "Für alle");
		backend.standIn.queueMessage(MAIN, 8, forAll);
		JsonObject forOlder = new JsonObject();
		forOlder.addProperty("title", "Hinweis");
		forOlder.addProperty("text", "Nur für alte Versionen");
		// Limited to the version below the installed one, so this announcement must not be shown,
		// while the unversioned one is.
		forOlder.addProperty("version", installed - 1);
		backend.standIn.queueMessage(MAIN, 8, forOlder);
		JsonObject sameVersion = new JsonObject();
		sameVersion.addProperty("version", installed);
		// An update message for the installed version itself is not newer, so the stored latest
		// version stays -1.
		backend.standIn.queueMessage(MAIN, 1, sameVersion);

		poll();
		assertEquals("Für alle", notificationText(INFO_NOTIFICATION));
		assertEquals(-1, ServiceLocator.INSTANCE.getData().getLatestAppVersion());
	}

	@Test
	public void accountTheServerNoLongerKnowsIsDeactivated() throws Exception {
		// The backend now holds a different token for MAIN, so the poll is refused and the app
		// deactivates the account with the unknown-reason text.
		backend.standIn.account(MAIN).securityToken = "issued-to-another-phone";
		GcmMessageProcessor.getInstance().schedulePolling(context, 0);
		waitFor(() -> account(MAIN).getState() == AccountState.DEACTIVATED);
		assertEquals(AccountState.DEACTIVATED, account(MAIN).getState());
		assertEquals("Das Konto M-AB123 wurde aus unbekanntem Grund deaktiviert.", notificationText(ACCOUNT_NOTIFICATION));
	}

	@Test
	public void pushReferenceNeedsUsableAccountAndToken() throws Exception {
		// With the shadow's token null, the new token "lost" is not sent.
		ShadowFirebaseMessaging.setToken(null);
		PushSupport.listener().onNewToken("lost");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowFirebaseMessaging.setToken("after-lock");
		// After the lock, the token "after-lock" is not sent either, though the shadow now reports
		// it.
		deliver("messageCode", "4", "accountID", MAIN);
		PushSupport.listener().onNewToken("after-lock");
		// There is no condition to wait for when checking that nothing happens, so a fixed sleep
		// gives background work time to run.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(backend.standIn.account(MAIN).pushReference);
		// The local id is checked too, so neither token was stored as the push reference.
		assertEquals("", ServiceLocator.INSTANCE.getData().getPushRegistrationID());
	}

	@Test
	public void pollsWaitForTheEndOfSkipIntervals() {
		// The assertions read each entry as start minute and length: 120,60 covers minutes
		// 120–180, 600,30 covers 600–630, and the malformed middle entry does not stop the last
		// one from working.
		PollScheduler scheduler = new PollScheduler("120,60; x ;600,30");
		assertEquals(0L, scheduler.delayUntilIntervalEnd(100));
		assertEquals(0L, scheduler.delayUntilIntervalEnd(181));
		// Minute 150 lies inside 120–180, so the delay is at least the 30 minutes to its end; the
		// check allows up to 14 minutes more.
		long delay = scheduler.delayUntilIntervalEnd(150);
		assertTrue(delay >= 30 * 60000L && delay <= 44 * 60000L);
		delay = scheduler.delayUntilIntervalEnd(630);
		assertTrue(delay >= 0 && delay <= 14 * 60000L);
		// From minute 600 to minute 300 wraps past midnight: 1440 − 600 + 300 = 1140 minutes.
		assertEquals(1140 * 60000L, scheduler.millisBetween(600, 300));
	}
}
