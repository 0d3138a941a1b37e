/*
 * Walks a fresh install under Robolectric from the start screen through account registration,
 * licence plate and function test to the overview. A second test re-registers an account the
 * backend already knows. Each step types into a screen, clicks, waits with Flow.nextScreen for the
 * started intent and opens it. It then checks both the backend's account record and the app's
 * AppDataSource. runCallService plays the call service's two start commands, and the branch tests
 * reuse it. The PhoneCall shadow sets how long the test call lasts.
 */
package de.weltalor.umd.registration;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import backend.BackendStandIn;
import de.weltalor.umd.R;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.layer.app.start.StartActivity;
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity;
import de.weltalor.umd.layer.app.ui.registration.account.InitialRegisterAccountActivity;
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestAwaitingResultActivity;
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestCallService;
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestPositiveResultActivity;
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestStartActivity;
import de.weltalor.umd.layer.app.ui.registration.licensePlate.RegisterLicensePlateActivity;
import de.weltalor.umd.layer.app.ui.welcome.WelcomeActivity;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.layer.model.database.account.AccountState;
import de.weltalor.umd.layer.model.database.account.AccountType;
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState;
import de.weltalor.umd.layer.model.sharedPreferences.MobileNumberValidationState;
import de.weltalor.umd.repository.AppDataSource;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;
import push.ShadowFirebaseMessaging;

import static de.weltalor.umd.registration.Flow.app;
import static de.weltalor.umd.registration.Flow.await;
import static de.weltalor.umd.registration.Flow.nextScreen;
import static de.weltalor.umd.registration.Flow.open;
import static de.weltalor.umd.registration.Flow.screenName;
import static de.weltalor.umd.registration.Flow.telephony;
import static de.weltalor.umd.registration.Flow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7, 8 and 9: a fresh install goes from the welcome screen through registration, plate and function test to the overview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCall.class)
public class RegistrationJourneyTest {

	/**
	 * Only account id and activation code here, with no plate, because this journey enters the
	 * plate itself.
	 */
	@Rule
	public final Backend backend = new Backend("AB12CD:XY99");

	@Test
	public void freshInstallRegistersPlateAndPassesTheFunctionTest() throws Exception {
		Fixtures.termsAndPermissions();
		Flow.phoneReady();
		// The phone's own number in national form. The checks after the first click expect it
		// stored as +4915112345678 on both sides.
		shadowOf(telephony()).setLine1Number("015112345678");
		AppDataSource data = ServiceLocator.data;
		BackendStandIn.Account remote = backend.standIn.account("AB12CD");

		// job 7: welcome -> registration with the account, its activation code and the phone's own number
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Read at once without waiting, because StartActivity has already forwarded during setup.
		Intent welcome = shadowOf(start).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), screenName(welcome));
		Activity welcomeScreen = open(welcome);
		welcomeScreen.findViewById(R.id.startRegistration).performClick();
		Intent registration = shadowOf(welcomeScreen).getNextStartedActivity();
		assertEquals(InitialRegisterAccountActivity.class.getName(), screenName(registration));
		Activity registrationScreen = open(registration);
		// Id and code are typed in lower case, while the backend knows AB12CD and XY99; the flow
		// below still reaches the plate screen.
		type(registrationScreen, R.id.accountID, "ab12cd");
		type(registrationScreen, R.id.activationCode, "xy99");
		registrationScreen.findViewById(R.id.process_registration_data).performClick();

		// The first backend round trip: waits up to 20 s for the plate screen, then checks what
		// the registration stored on each side.
		Intent plate = nextScreen(registrationScreen);
		assertEquals(RegisterLicensePlateActivity.class.getName(), screenName(plate));
		assertEquals("+4915112345678", remote.mobileNumber);
		// The push token from the Firebase shadow must reach both the backend record and local
		// storage.
		assertEquals(ShadowFirebaseMessaging.TOKEN, remote.pushReference);
		assertEquals(ShadowFirebaseMessaging.TOKEN, data.getPushRegistrationID());
		assertEquals(data.getAppDeviceID(), remote.appDeviceId);
		long sid = data.getActiveAccountSID();
		Account account = data.getAccountDao().findAccountBySid(sid);
		assertEquals("AB12CD", account.getAccountId());
		assertEquals(AccountType.MAIN_USER, account.getType());
		// The account stays IN_REGISTRATION here; only at the end of the journey is it ACTIVE.
		assertEquals(AccountState.IN_REGISTRATION, account.getState());
		assertEquals(remote.securityToken, data.getSecurityToken(sid));
		assertEquals("+4915112345678", data.getRegisteredMobileNumber());
		assertEquals(ActivationState.REGISTER_LICENSE_PLATE, data.getActivationState());

		// job 8: licence plate
		Activity plateScreen = open(plate);
		// Three lower-case parts; both the backend and the local account receive them as B-AB123,
		// upper-cased and joined with a hyphen.
		type(plateScreen, R.id.licensePlatePart1, "b");
		type(plateScreen, R.id.licensePlatePart2, "ab");
		type(plateScreen, R.id.licensePlatePart3, "123");
		plateScreen.findViewById(R.id.sendButton).performClick();

		Intent functionTest = nextScreen(plateScreen);
		assertEquals(FunctionTestStartActivity.class.getName(), screenName(functionTest));
		assertEquals("B-AB123", remote.licensePlate);
		assertEquals("B-AB123", data.getAccountDao().findAccountBySid(sid).getLicensePlate());
		assertEquals(ActivationState.FUNCTION_TEST, data.getActivationState());

		// job 9: test message, test call placed, call lasting 9 s, result fetched
		Activity functionTestScreen = open(functionTest);
		assertEquals("+4915112345678", Flow.text(functionTestScreen, R.id.mobileNumber));
		functionTestScreen.findViewById(R.id.callButton).performClick();
		// Waits on the stored state rather than on a screen; the call intent and the services are
		// then read from the application in order.
		await("the test call", () -> data.getActivationState() == ActivationState.FUNCTION_TEST_CALL_IN_PROGRESS);
		assertEquals(1, remote.pendingMessages.size()); // the test message arrived: its result waits at the backend
		Intent call = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dialled tel: URI carries the '#' percent-encoded as %23, followed by the test number
		// from the app's resources.
		assertEquals(Uri.parse("tel:*31%23" + app().getString(R.string.test_call_number)), call.getData());
		// Each getNextStartedService call takes one entry, so these two lines check that two
		// starts of the call service were queued, as runCallService replays them.
		assertEquals(FunctionTestCallService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(FunctionTestCallService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		// 9 s off-hook, long enough for the positive verdict; the branch test's 3 s call ends
		// negative.
		PhoneCall.answer(telephony(), 9_000);
		FunctionTestCallService service = runCallService();
		// runCallService returns the service instance, so its foreground notification id can be
		// read here.
		assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
		Intent awaiting = nextScreen(null);
		assertEquals(FunctionTestAwaitingResultActivity.class.getName(), screenName(awaiting));

		// Opening the awaiting screen fetches the pending result; the screen it starts next is the
		// verdict.
		Intent positive = nextScreen(open(awaiting));
		assertEquals(FunctionTestPositiveResultActivity.class.getName(), screenName(positive));
		assertEquals(MobileNumberValidationState.VERIFIED, data.getMobileNumberValidationState());
		Activity positiveScreen = open(positive);
		positiveScreen.findViewById(R.id.function_test_result_close).performClick();
		// Only closing the positive screen moves to the overview, with FULL_ACCESS and the account
		// set to ACTIVE.
		assertEquals(OverviewActivity.class.getName(), screenName(nextScreen(positiveScreen)));
		assertEquals(ActivationState.FULL_ACCESS, data.getActivationState());
		assertEquals(AccountState.ACTIVE, data.getAccountDao().findAccountBySid(sid).getState());
	}

	@Test
	public void reRegistrationOfAKnownCarSyncsItsGuestsAndGoesStraightToTheFunctionTest() throws Exception {
		Fixtures.termsAndPermissions();
		BackendStandIn.Account remote = backend.standIn.account("AB12CD");
		// The backend already holds this account as registered with a plate and one guest, which
		// is the case of a car already known to it.
		remote.registered = true;
		remote.licensePlate = "B-AB123";
		backend.standIn.addGuest("AB12CD", "AB12CDG1", "Anna");
		AppDataSource data = ServiceLocator.data;

		Activity screen = Robolectric.buildActivity(InitialRegisterAccountActivity.class).setup().get();
		type(screen, R.id.accountID, "AB12CD");
		type(screen, R.id.activationCode, "XY99");
		// The number is typed with the 00 international prefix and must arrive at the backend as
		// +4915112345678.
		type(screen, R.id.mobileNumber, "004915112345678");
		screen.findViewById(R.id.process_registration_data).performClick();

		// The known car skips the plate screen and goes straight to the function test.
		assertEquals(FunctionTestStartActivity.class.getName(), screenName(nextScreen(screen)));
		assertEquals("+4915112345678", remote.mobileNumber);
		Account main = data.getAccountDao().findAccountBySid(data.getActiveAccountSID());
		// The plate comes from the backend into the local main account without being typed.
		assertEquals("B-AB123", main.getLicensePlate());
		// The guest is stored locally as a CREATED_GUEST under the main account's sid, with id and
		// alias as the backend gave them.
		List<Account> guests = data.getAccountDao().getAccountsByMainSidAndType(main.getSid(), AccountType.CREATED_GUEST);
		assertEquals(1, guests.size());
		assertEquals("AB12CDG1", guests.get(0).getAccountId());
		assertEquals("Anna", guests.get(0).getAlias());
		assertEquals(ActivationState.FUNCTION_TEST, data.getActivationState());
	}

	/** Starts the call service the way FunctionTestProcessService asks Android to (start, then monitor) and waits for its verdict. */
	static FunctionTestCallService runCallService() throws InterruptedException {
		// Both commands share one intent; only the action string differs between start and
		// monitor.
		Intent start = new Intent(app(), FunctionTestCallService.class).setAction("FunctionTestCallService.action.start");
		ServiceController<FunctionTestCallService> controller = Robolectric.buildService(FunctionTestCallService.class, start)
				.create().startCommand(0, 1);
		// Must already be running after start; if not, the await below would return at once
		// without any verdict.
		assertTrue(FunctionTestCallService.Companion.isRunning());
		// new Intent(start) copies the component and the extras, and only the action is replaced.
		controller.withIntent(new Intent(start).setAction("FunctionTestCallService.action.monitor")).startCommand(0, 2);
		// The service's running flag dropping is the sign that it has decided; it is polled for up
		// to 20 s.
		await("the call service's verdict", () -> !FunctionTestCallService.Companion.isRunning());
		return controller.get();
	}
}
