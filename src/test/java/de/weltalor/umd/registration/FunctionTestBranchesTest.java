/*
 * Drives the function-test screens under Robolectric through their failing paths and through a SIM
 * change. Each test first seeds an activated account in the backend rule and sets the app's shared
 * data, then opens the screen it starts from. The PhoneCall shadow sets how long the placed call
 * stays off-hook, and RegistrationJourneyTest.runCallService plays the call service so that its
 * verdict opens the next screen. placeTestCall is the shared step: press call, wait for the
 * ACTION_CALL intent, check the call-in-progress state. The assertions check the started intent,
 * the stored activation and validation states and, for the number change, the backend's account
 * record.
 */
package de.weltalor.umd.registration;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import backend.BackendStandIn;
import de.weltalor.umd.R;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestAwaitingResultActivity;
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestNegativeResultActivity;
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestStartActivity;
import de.weltalor.umd.layer.app.ui.registration.mobileNumber.RegisterMobileNumberActivity;
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState;
import de.weltalor.umd.layer.model.sharedPreferences.MobileNumberValidationState;
import de.weltalor.umd.repository.AppDataSource;
import de.weltalor.umd.service.SensorBackgroundService;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;

import static de.weltalor.umd.registration.Flow.app;
import static de.weltalor.umd.registration.Flow.await;
import static de.weltalor.umd.registration.Flow.nextScreen;
import static de.weltalor.umd.registration.Flow.open;
import static de.weltalor.umd.registration.Flow.screenName;
import static de.weltalor.umd.registration.Flow.telephony;
import static de.weltalor.umd.registration.Flow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 9's negative branches (a call too short or never answered, no result) and job 32 (a new SIM with a new number). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCall.class)
public class FunctionTestBranchesTest {

	/**
	 * The account id, activation code and plate in this spec are the same strings the tests pass
	 * to Fixtures.activatedAccount and expect back from the backend.
	 */
	@Rule
	public final Backend backend = new Backend("AB12CD:XY99:B-AB123");

	@Test
	public void aCallTooShortEndsNegativeAndTheRetryPlacesTheTestCallAgain() throws Exception {
		Fixtures.activatedAccount(backend.standIn, "AB12CD", "B-AB123");
		Flow.phoneReady();
		AppDataSource data = ServiceLocator.data;
		// The state is set directly to FUNCTION_TEST with an unverified number, so the test begins
		// at the start screen without going through registration and plate.
		data.setActivationState(ActivationState.FUNCTION_TEST);
		data.setMobileNumberValidationState(MobileNumberValidationState.NOT_VERIFIED);
		Activity screen = Robolectric.buildActivity(FunctionTestStartActivity.class).setup().get();
		Flow.type(screen, R.id.mobileNumber, Fixtures.MOBILE_NUMBER);
		placeTestCall(screen);

		// The shadow reports the line off-hook for 3 000 ms from now, then falls back to its
		// normal call state. In the journey test a 9 s call ends positive; this shorter call must
		// end on the negative screen.
		PhoneCall.answer(telephony(), 3_000);
		RegistrationJourneyTest.runCallService();
		// The verdict screen is looked up on the application, not on a screen, because the service
		// starts it.
		Intent negative = nextScreen(null);
		assertEquals(FunctionTestNegativeResultActivity.class.getName(), screenName(negative));
		// The intent's flags must equal exactly the OR of NEW_TASK and CLEAR_TASK, so any extra
		// flag fails this line as well.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, negative.getFlags());
		assertEquals(ActivationState.FUNCTION_TEST_NEGATIVE_RESULT, data.getActivationState());
		// The failed test leaves the number NOT_VERIFIED, as it was before.
		assertEquals(MobileNumberValidationState.NOT_VERIFIED, data.getMobileNumberValidationState());

		// the retry the negative screen offers: same form, the test message and the call again
		Activity retry = open(negative);
		Flow.type(retry, R.id.mobileNumber, Fixtures.MOBILE_NUMBER);
		placeTestCall(retry);
		// Each attempt leaves its own pending message at the backend: one from the first call and
		// one from the retry, so the retry sends the test message again.
		assertEquals(2, backend.standIn.account("AB12CD").pendingMessages.size());

		// a call that never goes off-hook ends negative too, once the service has waited its minute
		RegistrationJourneyTest.runCallService();
		// A second verdict from the same helper, with the same negative screen and state as after
		// the short call.
		assertEquals(FunctionTestNegativeResultActivity.class.getName(), screenName(nextScreen(null)));
		assertEquals(ActivationState.FUNCTION_TEST_NEGATIVE_RESULT, data.getActivationState());
	}

	@Test
	public void aNewSimWithANewNumberIsNotifiedAndTheNewNumberGoesThroughTheTest() throws Exception {
		// SIM serial and line number are set before the account and the stored SIM id, so that the
		// id stored below belongs to the old SIM.
		shadowOf(telephony()).setSimSerialNumber("SIM-OLD");
		shadowOf(telephony()).setLine1Number(Fixtures.MOBILE_NUMBER);
		Fixtures.activatedAccount(backend.standIn, "AB12CD", "B-AB123");
		Flow.phoneReady();
		AppDataSource data = ServiceLocator.data;
		// The current network id is stored as the known SIM id, so the serial and number changed
		// later differ from what the app has stored.
		data.setSimID(ServiceLocator.INSTANCE.getStorageService().getNetworkId(app()));

		// the sensor service keeps watch (it registers the app's receiver of SIM changes); the user puts in a new SIM
		Robolectric.buildService(SensorBackgroundService.class).create();
		shadowOf(telephony()).setSimSerialNumber("SIM-NEW");
		shadowOf(telephony()).setLine1Number("+4917099988877");
		// Both new values are set before the broadcast, so the receiver reads the new serial and
		// the new number.
		app().sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls until the notification with id 81 exists, because the receiver's work may finish
		// later on the main looper.
		await("the number-changed notification", () -> shadowOf(notifications).getNotification(81) != null);
		Notification changed = shadowOf(notifications).getNotification(81);
		assertEquals(app().getString(R.string.mobile_number_changed_header), shadowOf(changed).getContentTitle().toString());
		// getSavedIntents gives the intents the pending intent was built from; with several, the
		// last is the screen that ends up on top.
		Intent[] tap = shadowOf(changed.contentIntent).getSavedIntents();
		assertEquals(FunctionTestStartActivity.class.getName(), screenName(tap[tap.length - 1]));

		Robolectric.buildActivity(FunctionTestStartActivity.class, tap[tap.length - 1]).setup();
		// Opening the start screen from the tapped intent must have cancelled the notification.
		assertNull(shadowOf(notifications).getNotification(81));

		// the number change: the phone's new number is registered, then the same test follows
		String oldToken = data.getSecurityToken(data.getActiveAccountSID());
		Activity screen = Robolectric.buildActivity(RegisterMobileNumberActivity.class).setup().get();
		// The field is filled with the phone's new line-1 number without the test typing anything.
		assertEquals("+4917099988877", text(screen, R.id.mobileNumber));
		placeTestCall(screen);
		BackendStandIn.Account remote = backend.standIn.account("AB12CD");
		// Backend record, local number and stored token all change with the new number, while
		// validation stays NOT_VERIFIED until the new number has passed the test.
		assertEquals("+4917099988877", remote.mobileNumber);
		assertEquals("+4917099988877", data.getRegisteredMobileNumber());
		assertNotEquals(oldToken, remote.securityToken);
		assertEquals(remote.securityToken, data.getSecurityToken(data.getActiveAccountSID()));
		assertEquals(MobileNumberValidationState.NOT_VERIFIED, data.getMobileNumberValidationState());
	}

	@Test
	public void withoutAResultFromTheBackendTheWaitEndsNegative() throws Exception {
		Fixtures.activatedAccount(backend.standIn, "AB12CD", "B-AB123");
		// The awaiting screen opens directly in FUNCTION_TEST_AWAITING_RESULT with no test message
		// sent, so the backend has no result to give.
		ServiceLocator.data.setActivationState(ActivationState.FUNCTION_TEST_AWAITING_RESULT);
		Robolectric.buildActivity(FunctionTestAwaitingResultActivity.class).setup();

		// the backend holds no result: the screen asks again every 15 s of the host clock, at most three times
		Intent[] next = new Intent[1];
		// Each pass of await moves the main looper's clock on by 15 s, so the repeated queries run
		// out without real waiting. The started intent is kept in a one-slot array because a
		// lambda cannot assign a local variable.
		await("the verdict", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
			return (next[0] = shadowOf(app()).getNextStartedActivity()) != null;
		});
		assertEquals(FunctionTestNegativeResultActivity.class.getName(), screenName(next[0]));
		assertEquals(ActivationState.FUNCTION_TEST_NEGATIVE_RESULT, ServiceLocator.data.getActivationState());
		assertEquals(MobileNumberValidationState.NOT_VERIFIED, ServiceLocator.data.getMobileNumberValidationState());
	}

	/** Presses "call" and waits until the test message was sent and the test call placed. */
	private static void placeTestCall(Activity screen) throws InterruptedException {
		screen.findViewById(R.id.callButton).performClick();
		// Looked up on the application, so the call intent is found whichever context started it.
		Intent call = nextScreen(null);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The state is checked only after the call intent is seen, so it must already be stored by
		// the time the call is placed.
		assertEquals(ActivationState.FUNCTION_TEST_CALL_IN_PROGRESS, ServiceLocator.data.getActivationState());
	}
}
