package de.weltalor.umd.emergency;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.time.Duration;

import de.weltalor.umd.R;
import de.weltalor.umd.accessory.sensor.CrashAlertTask;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.data.db.UmdDbDataAccessHelper;
import de.weltalor.umd.emergency2.DefaultEmergencyCallDaoFactory;
import de.weltalor.umd.emergency2.DefaultEmergencySignalSource;
import de.weltalor.umd.env.country.CountryUtils;
import de.weltalor.umd.layer.app.ui.emergency.EmergencyCallResultActivity;
import de.weltalor.umd.layer.app.ui.emergency.EmergencyDetectedActivity;
import de.weltalor.umd.layer.app.ui.log.EventLogActivity;
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.layer.model.database.account.AccountState;
import de.weltalor.umd.layer.model.database.emergency.EventType;
import de.weltalor.umd.service.CallMonitoringService;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.EventActivation;
import de.weltalor.umd.vo.CallMonitorSettingsVO;
import de.weltalor.umd.vo.DeviceState;
import de.weltalor.umd.vo.EmergencyEventDataVO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12, 13, 15, 16, 17: emergency and breakdown calls, the event sent to the backend, countdown, dial, call monitoring. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyCallJobTest extends EmergencyTestBase {

	/**
	 * The first pair is used where the national number is expected; the second is used where the
	 * international number and the country code for "at" are expected.
	 */
	private static final double BERLIN_LAT = 52.5200, BERLIN_LON = 13.4050;
	private static final double VIENNA_LAT = 48.2082, VIENNA_LON = 16.3738;

	private JsonObject onlyEvent() throws Exception {
		waitFor(() -> backend.standIn.emergencyEvents().size() == 1);
		return backend.standIn.emergencyEvents().get(0);
	}

	/**
	 * Gson throws if positionList is absent or empty, so a missing position fails the test here
	 * rather than in an assertion.
	 */
	private static JsonObject firstPosition(JsonObject event) {
		return event.getAsJsonArray("positionList").get(0).getAsJsonObject();
	}

	/**
	 * Each getNext call removes one recorded intent, so the loops have empty bodies. Draining both
	 * queues means a later read returns an intent started after this call, not one left over from
	 * setup.
	 */
	private void clearStarted() {
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		while (shadowOf(app).getNextStartedService() != null) {
		}
	}

	/**
	 * Sets only the activation and the type. The result is used both to trigger a manual event and
	 * to ask the position factory for updates.
	 */
	private static EmergencyEventDataVO manualEmergency() {
		EmergencyEventDataVO.EmergencyEventBuilder manual = new EmergencyEventDataVO.EmergencyEventBuilder();
		manual.setEventActivation(EventActivation.MANUAL);
		manual.setEventType(EventType.EMERGENCY);
		return manual.build();
	}

	/** The crash evaluation of the sensor code when its 3 s timer runs out (job 14): a forced crash event. */
	private void crashDetected() {
		// Runs the task synchronously on the test thread with a default device state. The
		// emergency thread it starts does the backend request, which is why results are read
		// through waits.
		new CrashAlertTask(new WeakReference<Context>(app), new DeviceState.DeviceStateBuilder().build()).run();
	}

	/**
	 * The screen is set up before the fix is given because the guardian listens only once a screen
	 * has resumed. The queue is drained afterwards so the overview's own start intents do not
	 * reach the assertions.
	 */
	private OverviewActivity overviewAt(double latitude, double longitude) {
		OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
		gpsFix(latitude, longitude);
		clearStarted();
		return overview;
	}

	/** Job 12: at home the emergency row sends the event with the phone's position, shows the confirmation and dials. */
	@Test
	public void emergencyRowSendsEventWithPositionConfirmsAndDials() throws Exception {
		OverviewActivity overview = overviewAt(BERLIN_LAT, BERLIN_LON);
		overview.findViewById(R.id.emergency_call).performClick();

		Intent confirmation = nextStarted(app);
		assertEquals(EmergencyDetectedActivity.class.getName(), confirmation.getComponent().getClassName());
		JsonObject event = onlyEvent();
		assertEquals(ACCOUNT, event.get("accountID").getAsString());
		assertEquals("EMERGENCY", event.get("eventType").getAsString());
		assertFalse(event.get("automaticInvocation").getAsBoolean());
		// The request holds degrees times 3.6e6, that is thousandths of an arc second. For 52.52
		// this is 189,072,000, checked within 2 units.
		assertEquals(BERLIN_LAT * 3.6e6, firstPosition(event).get("geoLatitude").getAsDouble(), 2);
		assertEquals(BERLIN_LON * 3.6e6, firstPosition(event).get("geoLongitude").getAsDouble(), 2);

		// The dial is only started from the confirmation screen's immediate-call button. The call
		// monitoring service is started together with the dial intent.
		EmergencyDetectedActivity screen = Robolectric.buildActivity(EmergencyDetectedActivity.class, confirmation).setup().get();
		screen.findViewById(R.id.immediately_call).performClick();
		Intent dial = nextStarted(app);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + app.getString(R.string.national_call_number), dial.getDataString());
		assertEquals(CallMonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** Job 13: abroad in a supported country the breakdown row sends the event and dials the international number. */
	@Test
	public void breakdownAbroadSendsEventAndDialsInternationalNumber() throws Exception {
		OverviewActivity overview = overviewAt(VIENNA_LAT, VIENNA_LON);
		// The Vienna fix must already have set INTERNATIONAL_POSITION when the row is clicked;
		// otherwise the row would follow the national path.
		assertTrue(EnvironmentStateEvent.matches(EnvironmentStateMachine.getInstance().getOverallState(), EnvironmentStateEvent.INTERNATIONAL_POSITION));
		overview.findViewById(R.id.accident_help).performClick();

		Intent confirmation = nextStarted(app);
		// The breakdown confirmation carries the number to dial as its NumberToCall extra, and the
		// event's countryCode is the CountryUtils entry for "at".
		assertEquals(app.getString(R.string.international_call_number), confirmation.getStringExtra("NumberToCall"));
		JsonObject event = onlyEvent();
		assertEquals("BREAKDOWN", event.get("eventType").getAsString());
		assertEquals(CountryUtils.countryCodes.get("at"), event.get("countryCode").getAsInt());
		EmergencyDetectedActivity screen = Robolectric.buildActivity(EmergencyDetectedActivity.class, confirmation).setup().get();
		screen.findViewById(R.id.immediately_call).performClick();
		assertEquals("tel:" + app.getString(R.string.international_call_number), nextStarted(app).getDataString());
	}

	/** Job 15: a crash event goes to the backend with sensor data and position, is stored, and cancelling sends the abort. */
	@Test
	public void crashEventIsSentStoredAndAbortedOnCancel() throws Exception {
		// Setting up a log screen resumes an activity so the guardian takes the fix before the
		// crash is raised.
		Robolectric.buildActivity(EventLogActivity.class).setup();
		gpsFix(BERLIN_LAT, BERLIN_LON);
		clearStarted();
		crashDetected();

		JsonObject event = onlyEvent();
		assertEquals("CRASH", event.get("eventType").getAsString());
		assertTrue(event.get("automaticInvocation").getAsBoolean());
		assertEquals(100, event.get("sensorData").getAsInt());
		assertEquals(BERLIN_LAT * 3.6e6, firstPosition(event).get("geoLatitude").getAsDouble(), 2);
		// The stored row is awaited on its own because it may appear later than the request.
		waitFor(() -> UmdDbDataAccessHelper.listEmergencyEvents(app).size() == 1);
		EmergencyEventDataVO stored = UmdDbDataAccessHelper.listEmergencyEvents(app).get(0);
		assertEquals(PLATE, stored.getDescription());
		assertEquals(EventType.CRASH, stored.getEventType());
		// The stored position keeps plain degrees, while the request holds scaled values.
		assertEquals(BERLIN_LAT, stored.getLatLng().latitude, 1e-6);
		// the request carries the event's SMS correlation id as its sequence number
		assertEquals(stored.getSmsCorrelationId().intValue(), event.get("sequenceNumber").getAsInt());

		// The countdown is the activity the crash started. Cancel sends an abort with the same
		// eventID and marks the stored event cancelled, and no dial activity follows.
		EmergencyDetectedActivity countdown = Robolectric.buildActivity(EmergencyDetectedActivity.class, nextStarted(app)).setup().get();
		countdown.findViewById(R.id.cancel_call_button).performClick();
		long eventId = event.get("eventID").getAsLong();
		waitFor(() -> backend.standIn.aborts().stream().anyMatch(abort -> abort.get("eventID").getAsLong() == eventId));
		waitFor(() -> UmdDbDataAccessHelper.listEmergencyEvents(app).get(0).isCancelled());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Job 15: each position update of a running event carries the last fix, also while the car stands still. */
	@Test
	public void positionUpdatesKeepTheLastFixWhileTheCarStandsStill() throws Exception {
		Robolectric.buildActivity(EventLogActivity.class).setup();
		gpsFix(BERLIN_LAT, BERLIN_LON);
		DefaultEmergencySignalSource source = new DefaultEmergencySignalSource(app);
		DefaultEmergencyCallDaoFactory positions = new DefaultEmergencyCallDaoFactory(app);
		// Updates 1 and 2 are asked for with no new fix in between, and both must still give the
		// Berlin latitude.
		for (int update = 1; update <= 2; update++) {
			assertEquals(BERLIN_LAT, positions.createEmergencyLocation(source, manualEmergency(), update).getLocationData().getLatitude(), 1e-6);
		}
	}

	/** Job 16: a crash opens the countdown, which dials the national number when it runs out. */
	@Test
	public void crashCountdownDialsWhenItRunsOut() throws Exception {
		Robolectric.buildActivity(EventLogActivity.class).setup();
		clearStarted();
		crashDetected();

		Intent countdownIntent = nextStarted(app);
		// The default of -1 makes a missing Activation extra fail the check instead of matching.
		assertEquals(EventActivation.AUTOMATIC.getValue(), countdownIntent.getIntExtra("Activation", -1));
		EmergencyDetectedActivity countdown = Robolectric.buildActivity(EmergencyDetectedActivity.class, countdownIntent).setup().get();
		// After one looper run the screen shows 10 seconds remaining. The following wait runs the
		// looper until the countdown starts the dial, within its 20 s bound, and the event count
		// shows that running out sends no second event.
		idle();
		assertEquals(String.format(app.getString(R.string.accident_detection_automatic_triggered_countdown), "10"),
				((TextView) countdown.findViewById(R.id.time_remaining)).getText().toString());
		Intent[] dial = new Intent[1];
		waitFor(() -> (dial[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_DIAL, dial[0].getAction());
		assertEquals("tel:" + app.getString(R.string.national_call_number), dial[0].getDataString());
		assertTrue(countdown.isFinishing());
		assertEquals(1, backend.standIn.emergencyEvents().size());
	}

	/** Job 17: during an automatic alert call the speaker is on and loud; on hang-up the volume is restored, the result screen opens and the cooldown ends. */
	@Test
	public void alertCallMonitorRoutesSpeakerAndShowsResultOnHangUp() throws Exception {
		clearStarted();
		crashDetected();
		// The crash put the scheduler into its cooldown, and the hang-up of the alert call is
		// expected to end it.
		assertTrue(EmergencyCallScheduler.getInstance().isCoolingDown());
		// The monitor is started directly with alert-call settings for an automatic activation.
		Intent start = new Intent(app, CallMonitoringService.class).putExtra("callMonitorSettings",
				new CallMonitorSettingsVO.Builder(CallMonitorSettingsVO.CallContext.ALERTCALL, EventActivation.AUTOMATIC).build());
		Robolectric.buildService(CallMonitoringService.class, start).create().startCommand(0, 1);
		// Drained again so that the result screen is the next started activity after the hang-up.
		clearStarted();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		// Volume 4 is set before the call goes off-hook so the monitor can record it. Off-hook
		// then turns the speaker on and raises the stream to its maximum, and idle restores 4.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		assertEquals(EmergencyCallResultActivity.class.getName(), nextStarted(app).getComponent().getClassName());
		assertFalse(audio.isSpeakerphoneOn());
		// the user's call volume is back as it was
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertFalse(EmergencyCallScheduler.getInstance().isCoolingDown());

		// a monitor stops listening 5 s after its start: a later call neither turns the speaker on nor opens the result screen
		Robolectric.buildService(CallMonitoringService.class, start).create().startCommand(0, 1);
		// Six seconds of main-looper time pass the monitor's 5 s listening window, so the second
		// call's state changes go unheard.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
		assertFalse(audio.isSpeakerphoneOn());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Only an ACTIVE account triggers; automatic events have a 20 s cooldown that manual ones pass. */
	@Test
	public void onlyActiveAccountTriggersAndAutomaticEventsCoolDown() throws Exception {
		// With the account deactivated, neither the crash nor the manual national call may start a
		// thread or an activity.
		Account account = ServiceLocator.INSTANCE.getData().getAccountDao().findAccountByAccountId(ACCOUNT);
		account.setState(AccountState.DEACTIVATED);
		ServiceLocator.INSTANCE.getData().getAccountDao().updateAccount(account);
		clearStarted();
		crashDetected();
		EmergencyCallScheduler.getInstance().callNationalNumber(EventActivation.MANUAL, EventType.EMERGENCY, app);
		assertEquals(0, emergencyThreadsStarted());
		assertNull(shadowOf(app).getNextStartedActivity());

		account.setState(AccountState.ACTIVE);
		ServiceLocator.INSTANCE.getData().getAccountDao().updateAccount(account);
		// The cooldown is cleared so that the first crash after reactivation starts a thread. The
		// second crash falls within the cooldown and starts none, while the manual trigger passes
		// it and starts the second thread; threads are counted while still running.
		EmergencyCallScheduler.getInstance().resetCooldown();
		crashDetected();
		crashDetected();
		assertEquals(1, emergencyThreadsStarted());
		EmergencyCallScheduler.getInstance().trigger(manualEmergency(), app);
		assertEquals(2, emergencyThreadsStarted());
	}

	/** An event the backend refuses at every attempt stays stored and the failure notification is shown. */
	@Test
	public void refusedEventShowsFailureNotification() throws Exception {
		backend.standIn.account(ACCOUNT).securityToken = "revoked";
		EmergencyCallScheduler.getInstance().trigger(manualEmergency(), app);

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(40000, () -> shadowOf(notifications).getNotification(99) != null);
		assertEquals(app.getString(R.string.emergency_critical_not_send_header),
				shadowOf(shadowOf(notifications).getNotification(99)).getContentTitle().toString());
		assertTrue(backend.standIn.emergencyEvents().isEmpty());
		assertEquals(1, UmdDbDataAccessHelper.listEmergencyEvents(app).size());
	}

	/** Abroad the emergency row dials 112 without data; a breakdown in an unsupported country dials its number without data. */
	@Test
	public void abroadRowsDialTheirNumbersWithoutData() throws Exception {
		// This position lies outside the supported countries. The emergency row dials directly
		// without a confirmation screen; the breakdown row opens a confirmation whose CallWithData
		// extra must be false (its default of true makes a missing extra fail) and starts no
		// emergency thread.
		OverviewActivity overview = overviewAt(33.5731, -7.5898);
		overview.findViewById(R.id.emergency_call).performClick();
		Intent dial = nextStarted(app);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + app.getString(R.string.emergency_international_call_number), dial.getDataString());

		overview.findViewById(R.id.accident_help).performClick();
		Intent confirmation = nextStarted(app);
		assertEquals(app.getString(R.string.international_call_number_unsupported_foreign_countries), confirmation.getStringExtra("NumberToCall"));
		assertFalse(confirmation.getBooleanExtra("CallWithData", true));
		assertEquals(0, emergencyThreadsStarted());
	}
}
