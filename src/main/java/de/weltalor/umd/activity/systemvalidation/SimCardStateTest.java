/*
 * Passes only when two conditions hold: the SIM reports SIM_STATE_READY through a
 * TelephonyControl, and the overall state of EnvironmentStateMachine has the
 * TELEPHONE_NETWORK_AVAILABLE flag. The TelephonyControl is built in the constructor and rebuilt
 * in evaluate if absent. getFailureText rereads the SIM state to tell a SIM problem apart from a
 * SIM that is ready but lacks a telephone network.
 */
package de.weltalor.umd.activity.systemvalidation;

import android.app.Activity;
import android.telephony.TelephonyManager;

import de.weltalor.umd.R;
import de.weltalor.umd.env.platform.TelephonyControl;
import de.weltalor.umd.env.platform.TelephonyControlImpl;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.vo.ViewValue;

/**
 * SimCardStateTest
 */
public class SimCardStateTest extends AbstractSystemTest {

	/**
	 * Null means no control is available; getSimState then returns 0, which does not equal
	 * SIM_STATE_READY.
	 */
	private TelephonyControl telephonyInfo;

	public SimCardStateTest(Activity ctx, ViewValue settings) {
		super(ctx, settings);
		telephonyInfo = createTelephonyInfo();
	}

	@Override
	protected String getFailureText() {
		Activity act = activityRef.get();
		int textId;

		boolean isReady = getSimState() == TelephonyManager.SIM_STATE_READY;

		// A ready SIM at text time means the failure came from the network flag, so the connection
		// text is chosen; otherwise the SIM text is used.
		if (isReady) {
			textId = R.string.system_validation_sim_telephony_connection_invalid;
		} else {
			textId = R.string.system_validation_sim_invalid;
		}

		String posText = null;
		if (act != null) {
			posText = act.getResources().getString(textId);
		}
		return posText;
	}

	@Override
	protected String getValidText() {
		Activity act = activityRef.get();

		String posText = null;
		if (act != null) {
			posText = act.getResources().getString(R.string.system_validation_sim_valid);
		}
		return posText;
	}

	@Override
	protected SystemValidationResult evaluate() {
		SystemValidationResult result;

		// Retries creation in case the constructor produced no control.
		if (telephonyInfo == null) {
			telephonyInfo = createTelephonyInfo();
		}

		if (telephonyInfo == null) {
			result = SystemValidationResult.INVALID;
		} else {

			// Any exception from the SIM or state lookup is logged and treated as INVALID.
			try {

				boolean isReady = getSimState() == TelephonyManager.SIM_STATE_READY;

				long environmentState = EnvironmentStateMachine.getInstance().getOverallState();
				boolean isConnected = EnvironmentStateEvent.matches(environmentState, EnvironmentStateEvent.TELEPHONE_NETWORK_AVAILABLE);

				// For example, a ready SIM without the network flag gives INVALID.
				if ((isReady) && (isConnected)) {
					result = SystemValidationResult.VALID;
				} else {
					result = SystemValidationResult.INVALID;
				}

			} catch (Exception ex) {
				Logger.errorWithThrowable("TestSimCardState", ex.getMessage(), ex);
				result = SystemValidationResult.INVALID;
			}
		}
		return result;
	}

	@Override
	public String getTestName() {
		return "TestSimCardState";
	}

	/**
	 * Builds a control only while the field is null and returns null when one already exists. Both
	 * callers therefore assign the result only into a null field.
	 */
	protected TelephonyControl createTelephonyInfo() {
		TelephonyControl info = null;
		if (telephonyInfo == null) {
			Activity act = activityRef.get();
			info = new TelephonyControlImpl(act);
		}
		return info;
	}

	protected int getSimState() {
		int result = 0;
		if (telephonyInfo != null) {
			result = telephonyInfo.getSimState();
		}
		return result;
	}
}
