/*
 * Blocking check built on an AirplaneModeChecker. It is VALID when isInNationalArea reports false
 * for the activity, and otherwise INVALID. Any exception leaves it INVALID. Its texts come from
 * the airplane mode string resources.
 */
package de.weltalor.umd.activity.systemvalidation;

import android.app.Activity;
import android.content.Context;

import de.weltalor.umd.R;
import de.weltalor.umd.env.platform.AirplaneModeChecker;
import de.weltalor.umd.env.platform.PlatformCheck;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.vo.ViewValue;

/**
 * Check present airplane mode state.
 */
public class AirplaneModeTest extends AbstractSystemTest {

	private final PlatformCheck environmentChecker;

	@Override
	protected String getFailureText() {
		String failureInfo = null;
		final Activity context = activityRef.get();
		if (context != null) {
			failureInfo = context.getResources().getString(
					R.string.system_validation_airplane_mode_enabled);
		}
		return failureInfo;
	}

	@Override
	protected String getValidText() {
		String failureInfo = null;
		final Activity context = activityRef.get();
		if (context != null) {
			failureInfo = context.getResources().getString(
					R.string.system_validation_airplane_mode_disabled);
		}
		return failureInfo;
	}

	@Override
	protected SystemValidationResult evaluate() {
		// INVALID is the default, so both a true check and a thrown exception fail the test.
		SystemValidationResult result = ISystemTest.SystemValidationResult.INVALID;
		try {
			if (!environmentChecker.isInNationalArea((Context) activityRef
					.get())) {
				result = ISystemTest.SystemValidationResult.VALID;
			}
		} catch (Exception e) {
			Logger.errorWithThrowable("TestAirplaneModeSystem", e.getMessage(), e);
		}
		return result;
	}

	public AirplaneModeTest(Activity activity, ViewValue settings) {
		super(activity, settings);
		environmentChecker = new AirplaneModeChecker();
	}

	@Override
	public String getTestName() {
		return "TestAirplaneModeSystem";
	}

	@Override
	public boolean isInformational() {
		// Overrides the base default of false, marking this test as informational.
		return true;
	}
}
