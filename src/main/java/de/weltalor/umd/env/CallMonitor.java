/*
 * Follows the phone state of one outgoing test or alert call and acts when it ends.
 * onCallStateChanged filters events through isMonitoredNumber, records the start time on the first
 * accepted event, marks the call connected on OFFHOOK and calls handleCallEnd on the IDLE that
 * follows. For non-test calls with automatic activation, OFFHOOK also forces speakerphone and
 * maximum voice-call volume, and restoreAudio undoes this when the call ends. Once a result is
 * reported, resultDispatched makes every further event be ignored, so each instance reports at
 * most once.
 */
package de.weltalor.umd.env;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import de.weltalor.umd.R;
import de.weltalor.umd.emergency.EmergencyCallScheduler;
import de.weltalor.umd.env.platform.AudioControl;
import de.weltalor.umd.env.platform.AudioControlImpl;
import de.weltalor.umd.layer.app.ui.emergency.EmergencyCallResultActivity;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.EventActivation;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.vo.CallMonitorSettingsVO;
import de.weltalor.umd.vo.CallMonitorSettingsVO.CallContext;

public class CallMonitor extends PhoneStateListener {
	private Context context;
	private boolean callConnected = false;
	private boolean resultDispatched = false;
	private CallMonitorSettingsVO settings;
	/**
	 * -1 means no volume has been saved yet; routeAudio stores only the first reading, so retries
	 * never overwrite the original level.
	 */
	private int originalVolume = -1;
	/**
	 * True only when routeAudio switched the speaker on itself, so restoreAudio turns it off only
	 * in that case.
	 */
	private boolean speakerForced = false;
	/**
	 * Set only in the branch that turned the speaker on; it keeps routeAudio from running its
	 * sequence again.
	 */
	private boolean routingEnabled = false;
	private AudioControl audioRouter;
	/**
	 * Elapsed-realtime milliseconds of the first monitored event; 0 means none yet, and
	 * resetCallState does not clear it.
	 */
	private long callStartTime = 0;

	public CallMonitor(Context context, CallMonitorSettingsVO settings) {
		this(context, settings, new AudioControlImpl(context));
	}

	/**
	 * audioRouter may be null, in which case audio routing and restoring are skipped.
	 */
	public CallMonitor(Context context, CallMonitorSettingsVO settings, AudioControl audioRouter) {
		if(context == null)
			throw new IllegalArgumentException("Invalid activity context: <null>");
		if(settings == null)
			throw new IllegalArgumentException(
					"A call context is mandatory to use the CallMonitor. Illegal call Context: <null>");
		this.context = context;
		this.settings = settings;
		this.audioRouter = audioRouter;
	}

	private void handleCallEnd() {
		try {
			// duration holds the current clock reading, so duration - callStartTime is the time
			// since the first monitored event. Example: start 50000, now 62000, getPriority()
			// 10000 gives 12000 > 10000 and a successful test call; with callStartTime still 0 the
			// test fails.
			final long duration = SystemClock.elapsedRealtime();
			final boolean testCallSucceeded = (callStartTime > 0 && (duration - callStartTime) > settings.getPriority());

			// Contexts other than TESTCALL and ALERTCALL report nothing here and only get their
			// audio restored.
			switch (settings.getCallContext()) {
				case TESTCALL:
					reportTestCallResult(testCallSucceeded);
					break;
				case ALERTCALL:
					EmergencyCallScheduler.getInstance().resetCooldown();
					showEmergencyResult();
					break;
			}
		} finally {
			// Placed in finally so audio is restored for non-test calls even if reporting throws;
			// test calls never have their audio rerouted.
			if(settings.getCallContext() != CallContext.TESTCALL) {
				restoreAudio();
			}
		}
	}

	private void routeAudio(Context context) {
		try {
			// Runs only until routingEnabled is set and not while a Bluetooth headset is
			// connected; the one-second sleeps block the listener thread around the switch to
			// in-call mode.
			if (!routingEnabled && audioRouter != null && !HeadsetEnvironmentAnalyzer.getInstance().isHeadsetConnected()) {
				Thread.sleep(1000);
				audioRouter.setMode(AudioManager.MODE_IN_CALL);
				Thread.sleep(1000);

				int retry = 0;
				boolean speakerOn = false;
				// retry until the speakerphone reports to be on
				while(retry < 5 && !speakerOn) {
					// At most five attempts with a 100 ms pause before each retry; every pass also
					// raises the voice-call stream to its maximum and shows the volume UI.
					if(retry > 0)
						Thread.sleep(100);
					if(!audioRouter.isSpeakerphoneOn()) {
						audioRouter.setSpeakerphoneOn(true);
						speakerForced = true;
						originalVolume = (originalVolume==-1) ? audioRouter.getStreamVolume(AudioManager.STREAM_VOICE_CALL) :  originalVolume;
						audioRouter.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioRouter.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
								AudioManager.FLAG_SHOW_UI);
						// If the speaker was already on, this flag stays false, so a later OFFHOOK
						// runs the routing again.
						routingEnabled = true;
					} else {
						originalVolume = (originalVolume==-1) ? audioRouter.getStreamVolume(AudioManager.STREAM_VOICE_CALL) :  originalVolume;
						audioRouter.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
								audioRouter.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), AudioManager.FLAG_SHOW_UI);
					}
					speakerOn = audioRouter.isSpeakerphoneOn();
					retry++;
				}
			}
		} catch (Exception e) {
			// Any failure, including an interrupted sleep, is only logged, and routing stays as
			// far as it got.
			Logger.error("CallMonitor", e.getMessage());
		}
	}

	private void reportTestCallResult(boolean testCallSucceeded) {
		final EnvironmentStateEvent testCallEvent = testCallSucceeded ? EnvironmentStateEvent.TEST_CALL_SUCCESS
				: EnvironmentStateEvent.TEST_CALL_FAILURE;
		final Bundle callResult = new Bundle();
		// forceProcessing is passed to the state machine along with the TEST_CALL_SUCCESS or
		// TEST_CALL_FAILURE event.
		callResult.putBoolean("forceProcessing", true);
		EnvironmentStateMachine.getInstance().processEvent(context, callResult, testCallEvent);
		resultDispatched = true;
	}

	/**
	 * Accepts an event only before a result is dispatched, and then either when no number was
	 * given, in any call state, or when the state is IDLE or OFFHOOK and the number contains one
	 * of the three configured numbers as a substring.
	 */
	private boolean isMonitoredNumber(int callState, String phoneNumber) {
		if (resultDispatched) {
			return false;
		}

		if (phoneNumber == null || phoneNumber.trim().length() == 0) {
			return true;
		}

		if (context == null || ((callState != TelephonyManager.CALL_STATE_IDLE) && (callState != TelephonyManager.CALL_STATE_OFFHOOK)))
			return false;

		if (phoneNumber.contains(context.getString(R.string.test_call_number))
				|| phoneNumber.contains(context.getString(R.string.national_call_number))
				|| phoneNumber.contains(context.getString(R.string.international_call_number_unsupported_foreign_countries))) {
			return true;
		}

		return false;
	}

	private void resetCallState() {
		// Only the connected flag is cleared; the start time and audio fields keep their values.
		callConnected = false;
	}

	private void restoreAudio() {
		// Skipped while a headset is connected; the saved volume is written back only if
		// routeAudio stored one.
		if (audioRouter != null && !HeadsetEnvironmentAnalyzer.getInstance().isHeadsetConnected()) {
			audioRouter.setMode(AudioManager.MODE_NORMAL);
			// Restores the saved volume.
			if (originalVolume != -1) {
				audioRouter.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						originalVolume, AudioManager.FLAG_SHOW_UI);
			}
			if (speakerForced) {
				if (audioRouter.isSpeakerphoneOn()) {
					audioRouter.setSpeakerphoneOn(false);
				}
			}
		}
	}

	private void showEmergencyResult() {
		Intent intent = new Intent(context, EmergencyCallResultActivity.class);
		// Needed to start an activity from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		resultDispatched = true;
	}

	@Override
	public synchronized void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		if (isMonitoredNumber(state, incomingNumber)) {
			// Set on the first accepted event, which may be RINGING or OFFHOOK.
			if (callStartTime == 0) {
				callStartTime = SystemClock.elapsedRealtime();
			}

			switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (settings.getCallContext() != CallContext.TESTCALL) {
						if (settings.getEventActivation() == EventActivation.AUTOMATIC) {
							routeAudio(context);
						}
					}
					callConnected = true;
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					// An IDLE with no OFFHOOK before it, such as the state delivered on
					// registration, is ignored.
					if (callConnected) {
						handleCallEnd();
						resetCallState();
					}
					break;
			}
		}
	}

}
