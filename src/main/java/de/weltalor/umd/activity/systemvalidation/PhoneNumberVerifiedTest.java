/*
 * Reports whether the phone number has been validated, based on the PHONE_NUMBER_VALIDATED flag in
 * the overall state of EnvironmentStateMachine: present gives VALID, absent gives INVALID. The
 * text getters return null when activityRef yields no activity.
 */
package de.weltalor.umd.activity.systemvalidation;

import android.app.Activity;

import de.weltalor.umd.R;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.vo.ViewValue;

/**
 * TestPhoneNumberVerified
 */
public class PhoneNumberVerifiedTest extends AbstractSystemTest {

	public PhoneNumberVerifiedTest(Activity ctx, ViewValue settings) {
		super(ctx, settings);
	}

	@Override
	protected String getFailureText() {
		Activity act = activityRef.get();

		String posText = null;
		if (act != null) {
			posText = act.getResources().getString(R.string.system_validation_phone_number_validation_invalid);
		}
		return posText;
	}

	@Override
	protected String getValidText() {
		Activity act = activityRef.get();

		String posText = null;
		if (act != null) {
			posText = act.getResources().getString(R.string.system_validation_phone_number_validation_valid);
		}
		return posText;
	}

	@Override
	protected SystemValidationResult evaluate() {
		// INVALID is the default, so an exception while reading the state, which is only logged,
		// also fails the test.
		SystemValidationResult result = SystemValidationResult.INVALID;

		try {

			long environmentState = EnvironmentStateMachine.getInstance().getOverallState();
			// The state is read fresh on each evaluation, so the result reflects the flag at the
			// time of the call.
			boolean isValidated = EnvironmentStateEvent.matches(environmentState, EnvironmentStateEvent.PHONE_NUMBER_VALIDATED);

			if (isValidated) {
				result = SystemValidationResult.VALID;
			} else {
				result = SystemValidationResult.INVALID;
			}

		} catch (Exception ex) {
			Logger.errorWithThrowable("TestPhoneNumberVerified", ex.getMessage(), ex);
		}
		return result;
	}

	@Override
	public String getTestName() {
		return "TestPhoneNumberVerified";
	}

}
