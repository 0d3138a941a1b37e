/*
 * Robolectric tests for app start: what the application object sets up, which screen the launcher
 * start opens for each stored activation state, and how values in legacy preference files move
 * into the current data store. launch() starts StartActivity with a launcher intent, asserts it
 * finishes at once and returns the intent it started. Tests put state in place through the data
 * source or raw preference files before calling launch(). The Backend rule runs an HTTPS server
 * seeded with account 100200 around each test, and the polling test reads that server's queue to
 * see that the app fetched a message.
 */
package de.weltalor.umd.start;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import de.weltalor.umd.R;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.layer.app.UMDApplication;
import de.weltalor.umd.layer.app.start.StartActivity;
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity;
import de.weltalor.umd.layer.app.ui.registration.account.InitialRegisterAccountActivity;
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestAwaitingResultActivity;
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestCallingActivity;
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestNegativeResultActivity;
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestPositiveResultActivity;
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestStartActivity;
import de.weltalor.umd.layer.app.ui.registration.licensePlate.RegisterLicensePlateActivity;
import de.weltalor.umd.layer.app.ui.welcome.WelcomeActivity;
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState;
import de.weltalor.umd.layer.model.sharedPreferences.MobileNumberValidationState;
import de.weltalor.umd.migration.PreferencesMigrator;
import de.weltalor.umd.migration.StartupInitializer;
import de.weltalor.umd.repository.AppDataSource;
import de.weltalor.umd.repository.AppRepository;
import de.weltalor.umd.service.DelayedAppStartService;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (application object), 2 (launcher dispatch) and 3 (legacy data migration). */
@RunWith(RobolectricTestRunner.class)
public class StartDispatchTest {

	/**
	 * Started before and stopped after each test; the seed gives account 100200 and its activation
	 * code in the "accountID:activationCode" form.
	 */
	@Rule
	public Backend backend = new Backend("100200:123456");

	private static AppDataSource data() {
		return ServiceLocator.INSTANCE.getData();
	}

	/** The launcher's start of StartActivity; returns the screen it opened (null if none). */
	private static Intent launch() {
		// An explicit launcher intent, as the home screen sends it, naming the app package and
		// StartActivity.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("de.weltalor.umd", StartActivity.class.getName());
		Activity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
		assertTrue("StartActivity only dispatches", start.isFinishing());
		// Null when nothing was started; callers then fail on getComponent().
		return shadowOf(start).getNextStartedActivity();
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The application must be UMDApplication, publish itself in appContext, start Firebase and
	 * create the network and data services.
	 */
	@Test
	public void job1_applicationObjectSetsUpFirebaseNetworkAndData() {
		Application application = RuntimeEnvironment.getApplication();
		assertTrue(application instanceof UMDApplication);
		assertEquals(application, UMDApplication.appContext.get());
		assertFalse(FirebaseApp.getApps(application).isEmpty());
		assertNotNull(ServiceLocator.INSTANCE.getNetwork());
		assertTrue(data() instanceof AppRepository);
		// Expects exactly one counted app start, the one that created this test's application.
		assertEquals(1L, data().getAppStartCounter().getValue());
		// the data layer writes Prefs ENV and opens the Room database
		data().setActivationState(ActivationState.FUNCTION_TEST);
		// FUNCTION_TEST is stored as id 30 under SystemActivationState in the environment
		// preferences file.
		assertEquals(30, prefs("de.weltalor.umd.ENVIRONMENT").getInt("SystemActivationState", -1));
		// Counting accounts makes a query, so the Room database must open; a new store holds none.
		assertEquals(0, data().getAccountDao().countUserAccounts());
	}

	/**
	 * With nothing stored, the start opens the welcome screen with exactly new-task and clear-task
	 * set and leaves the state INITIAL.
	 */
	@Test
	public void job2_freshInstallOpensWelcomeInANewTask() {
		Intent next = launch();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
		assertEquals(ActivationState.INITIAL, data().getActivationState());
	}

	@Test
	public void job2_fullAccessOpensOverviewAndPollsPushMessages() throws Exception {
		// Stores a FULL_ACCESS account 100200 and registers it at the server, then queues one
		// message for it.
		Fixtures.activatedAccount(backend.standIn, "100200", "B-UM100");
		backend.standIn.queueMessage("100200", 5, null);
		// the phone is at home (no polling is scheduled abroad)
		EnvironmentStateMachine.getInstance().reportEvent(RuntimeEnvironment.getApplication(), EnvironmentStateEvent.NATIONAL_POSITION);
		assertEquals(OverviewActivity.class.getName(), launch().getComponent().getClassName());
		// Waits up to 300 rounds of 100 ms, 30 seconds, for the app's background poll; the server
		// empties the pending list when it answers push/messages.
		for (int i = 0; i < 300 && !backend.standIn.account("100200").pendingMessages.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue("the poll fetched the queued message", backend.standIn.account("100200").pendingMessages.isEmpty());
	}

	/**
	 * Each known state opens its own screen and stays stored; INVALID and REGISTER_MOBILE_NUMBER
	 * count as unknown, so the start opens registration, stores REGISTER_ACCOUNT and shows the
	 * illegal-state toast.
	 */
	@Test
	public void job2_eachStoredStateOpensItsScreenAndAnUnknownStateIsReset() {
		// Insertion order keeps the states checked in a fixed sequence.
		Map<ActivationState, Class<?>> screens = new LinkedHashMap<>();
		screens.put(ActivationState.REGISTER_ACCOUNT, InitialRegisterAccountActivity.class);
		screens.put(ActivationState.REGISTER_LICENSE_PLATE, RegisterLicensePlateActivity.class);
		screens.put(ActivationState.FUNCTION_TEST, FunctionTestStartActivity.class);
		screens.put(ActivationState.FUNCTION_TEST_CALL_IN_PROGRESS, FunctionTestCallingActivity.class);
		screens.put(ActivationState.FUNCTION_TEST_AWAITING_RESULT, FunctionTestAwaitingResultActivity.class);
		screens.put(ActivationState.FUNCTION_TEST_NEGATIVE_RESULT, FunctionTestNegativeResultActivity.class);
		screens.put(ActivationState.FUNCTION_TEST_POSITIVE_RESULT, FunctionTestPositiveResultActivity.class);
		for (Map.Entry<ActivationState, Class<?>> entry : screens.entrySet()) {
			data().setActivationState(entry.getKey());
			// The state name as message tells which entry failed.
			assertEquals(entry.getKey().name(), entry.getValue().getName(), launch().getComponent().getClassName());
			assertEquals(entry.getKey(), data().getActivationState());
		}
		String illegal = RuntimeEnvironment.getApplication().getString(R.string.illegal_activation_state);
		for (ActivationState unknown : new ActivationState[] {ActivationState.INVALID, ActivationState.REGISTER_MOBILE_NUMBER}) {
			// Clears recorded toasts so showedToast sees only this round's launch.
			ShadowToast.reset();
			data().setActivationState(unknown);
			assertEquals(InitialRegisterAccountActivity.class.getName(), launch().getComponent().getClassName());
			assertEquals(ActivationState.REGISTER_ACCOUNT, data().getActivationState());
			assertTrue(unknown.name(), ShadowToast.showedToast(illegal));
		}
		// an id no state has (a stored value of a newer or broken version) is an unknown state too
		prefs("de.weltalor.umd.ENVIRONMENT").edit().putInt("SystemActivationState", 42).commit();
		// The raw id 42 skips setActivationState and is committed synchronously, so the launch
		// reads it as stored.
		assertEquals(InitialRegisterAccountActivity.class.getName(), launch().getComponent().getClassName());
		assertEquals(ActivationState.REGISTER_ACCOUNT, data().getActivationState());
	}

	/**
	 * Launching with filled legacy files must migrate them first, since the screen opened is the
	 * one for the migrated REGISTER_LICENSE_PLATE.
	 */
	@Test
	public void job3_legacyPreferencesBecomeTheStoredDataBeforeDispatch() {
		prefs("SETTINGS").edit().putString("SETTING_DATA", "{\"x\":1}").commit();
		prefs("de.weltalor.umd").edit()
				.putInt("AppSensorFirmwareMajorVersion", 3).putInt("AppSensorFirmwareMinorVersion", 7)
				.putString("SimIdentification", "8949000").putInt("LatestAppVersion", 12)
				.putInt("LegalAcceptedOfAppVersion", 9).putInt("ActiveUserAccountId", 4)
				.putInt("PhoneNumberVerified", MobileNumberValidationState.VERIFIED.getId())
				.putString("RegisteredPhoneNumber", Fixtures.MOBILE_NUMBER)
				.putInt("SystemActivationState", ActivationState.REGISTER_LICENSE_PLATE.getId())
				.putString("GcmRegistrationId", "push-ref").putString("AppDeviceId", "device-1")
				.putLong("LastProcessedPushMessageTimestamp", 1234L)
				.putString("EnvironmentSettings", "{\"AllUserData\":[\"{\\\"UserAccountId\\\":4,\\\"ServerAccountId\\\":\\\"100200\\\","
						+ "\\\"SecurityToken\\\":\\\"tok\\\",\\\"ActivationCode\\\":\\\"123456\\\"}\"]}")
				.commit();

		assertEquals(RegisterLicensePlateActivity.class.getName(), launch().getComponent().getClassName());

		AppDataSource data = data();
		// Migration leaves schema version 2.
		assertEquals(2, data.getSchemaVersion());
		assertEquals(3, data.getSensorFirmwareMajorVersion());
		assertEquals(7, data.getSensorFirmwareMinorVersion());
		assertEquals("8949000", data.getSimID());
		assertEquals(12, data.getLatestAppVersion());
		// No term versions are written directly; both terms must count as accepted after the
		// legacy values move.
		assertTrue(data.isUseTermAccepted() && data.isSecurityTermAccepted());
		assertEquals(4L, data.getActiveAccountSID());
		assertEquals(MobileNumberValidationState.VERIFIED, data.getMobileNumberValidationState());
		assertEquals(Fixtures.MOBILE_NUMBER, data.getRegisteredMobileNumber());
		assertEquals("push-ref", data.getPushRegistrationID());
		assertEquals("device-1", data.getAppDeviceID());
		// Account 4's server id and token come from the JSON string nested in EnvironmentSettings,
		// and its poll time from LastProcessedPushMessageTimestamp.
		assertEquals("100200", data.getServerAccountID(4L));
		assertEquals("tok", data.getSecurityToken(4L));
		assertEquals(1234L, data.getPollTimestamp(4L));
		// The whole legacy file is emptied and the old SETTING_DATA entry removed.
		assertTrue(prefs("de.weltalor.umd").getAll().isEmpty());
		assertFalse(prefs("SETTINGS").contains("SETTING_DATA"));
	}

	/**
	 * The boot or update start path migrates an empty legacy store, which only sets version 2,
	 * then starts DelayedAppStartService.
	 */
	@Test
	public void job3_migrationRunsOnceAndAnEmptyLegacyStoreOnlySetsTheVersion() {
		// the boot / update start migrates too, then starts the delayed app start
		StartupInitializer.initialize(RuntimeEnvironment.getApplication());
		assertEquals(DelayedAppStartService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(2, data().getSchemaVersion());
		assertEquals(ActivationState.INITIAL, data().getActivationState());
		assertFalse(data().isUseTermAccepted());
		// legacy values that turn up after version 2 are not migrated again
		prefs("de.weltalor.umd").edit().putInt("SystemActivationState", ActivationState.FULL_ACCESS.getId()).commit();
		// Version 2 is already stored, so this call moves nothing: the state stays INITIAL and the
		// legacy file still holds its one entry.
		PreferencesMigrator.INSTANCE.migrateIfNeeded(RuntimeEnvironment.getApplication());
		assertEquals(ActivationState.INITIAL, data().getActivationState());
		assertEquals(1, prefs("de.weltalor.umd").getAll().size());
	}
}
