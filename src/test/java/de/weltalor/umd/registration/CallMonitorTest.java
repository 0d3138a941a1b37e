package de.weltalor.umd.registration;

import android.content.Intent;
import android.os.Message;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import de.weltalor.umd.service.CallMonitoringService;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateInfo;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.EventActivation;
import de.weltalor.umd.vo.CallMonitorSettingsVO;

import static de.weltalor.umd.registration.Flow.app;
import static de.weltalor.umd.registration.Flow.telephony;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 17, test-call part: the call monitor judges a test call by its length and reports the result. */
@RunWith(RobolectricTestRunner.class)
public class CallMonitorTest {

	@Test
	public void aTestCallLongerThanThePriorityTimeSucceedsAShorterOneFails() {
		List<EnvironmentStateEvent> results = new ArrayList<>();
		Observer observer = (observable, message) -> results.add(((EnvironmentStateInfo) ((Message) message).obj).getEvent());
		EnvironmentStateMachine.getInstance().addObserver(observer, EnvironmentStateEvent.TEST_CALL_SUCCESS,
				EnvironmentStateEvent.TEST_CALL_FAILURE);
		try {
			call(9);
			call(3);
		} finally {
			EnvironmentStateMachine.getInstance().removeObserver(observer);
		}
		assertEquals(List.of(EnvironmentStateEvent.TEST_CALL_SUCCESS, EnvironmentStateEvent.TEST_CALL_FAILURE), results);
	}

	/** Starts the monitor for a test call judged against 8 s, and the phone reports a call of the given length. */
	private static void call(int seconds) {
		Intent start = new Intent(app(), CallMonitoringService.class).putExtra("callMonitorSettings", testCallSettings(8_000));
		Robolectric.buildService(CallMonitoringService.class, start).create().startCommand(0, 1);
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
	}

	/** The settings as they cross into the service: parcelled, with the time a test call must last. */
	private static CallMonitorSettingsVO testCallSettings(int priorityMillis) {
		Parcel parcel = Parcel.obtain();
		parcel.writeInt(priorityMillis);
		parcel.writeString(CallMonitorSettingsVO.CallContext.TESTCALL.name());
		parcel.writeInt(EventActivation.MANUAL.getValue());
		parcel.setDataPosition(0);
		CallMonitorSettingsVO settings = (CallMonitorSettingsVO) CallMonitorSettingsVO.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return settings;
	}
}
