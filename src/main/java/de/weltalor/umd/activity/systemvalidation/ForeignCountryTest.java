/*
 * Classifies the device position as national, international or unknown from flags in the overall
 * state of EnvironmentStateMachine, tested with EnvironmentStateEvent.matches, and picks display
 * text for each outcome. evaluate reads the state once per call. getFailureText further splits the
 * international case by whether CountryIdentifier has a country state. Texts are null when
 * activityRef yields no activity.
 */
package de.weltalor.umd.activity.systemvalidation;

import android.app.Activity;

import de.weltalor.umd.R;
import de.weltalor.umd.env.country.CountryIdentifier;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.vo.ViewValue;

public class ForeignCountryTest extends AbstractSystemTest {

	public ForeignCountryTest(Activity ctx, ViewValue settings) {
		super(ctx, settings);

		// The returned application context is neither stored nor used.
		ctx.getApplicationContext();
	}

	@Override
	protected String getFailureText() {
		Activity act = activityRef.get();

		String posText = null;
		if (act != null) {

			// Chooses between the texts for a supported and an unsupported foreign country,
			// depending on CountryIdentifier.
			if (CountryIdentifier.getInstance().hasCountryState()) {
				posText = act.getResources().getString(R.string.system_validation_country_international_supported);
			} else {
				posText = act.getResources().getString(R.string.system_validation_country_international_unsupported);
			}
		}
		return posText;
	}

	@Override
	protected String getUnknownText() {
		Activity act = activityRef.get();

		String posText = null;
		if (act != null) {
			posText = act.getResources().getString(R.string.system_validation_foreign_country_test_impossible);
		}
		return posText;
	}

	@Override
	protected String getValidText() {
		Activity act = activityRef.get();

		String posText = null;
		if (act != null) {
			posText = act.getResources().getString(R.string.system_validation_country_national);
		}
		return posText;
	}

	@Override
	protected SystemValidationResult evaluate() {
		SystemValidationResult result;

		long overallState = EnvironmentStateMachine.getInstance().getOverallState();

		boolean isNational = EnvironmentStateEvent.matches(overallState, EnvironmentStateEvent.NATIONAL_POSITION);
		boolean isInternational = EnvironmentStateEvent.matches(overallState, EnvironmentStateEvent.INTERNATIONAL_POSITION);

		// Neither flag set gives UNKNOWN. National wins when both flags are set, so a state
		// matching both yields VALID. Only international alone gives INVALID.
		if ((!isNational) && (!isInternational)) {
			result = SystemValidationResult.UNKNOWN;
		} else if (isNational) {
			result = SystemValidationResult.VALID;
		} else {
			result = SystemValidationResult.INVALID;
		}
		return result;
	}

	@Override
	public String getTestName() {
		return "TestForeignCountryDetection";
	}

}
