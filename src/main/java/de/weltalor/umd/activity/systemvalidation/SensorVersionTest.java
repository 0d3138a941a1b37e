/*
 * Compares the sensor firmware version stored in the database against the required major and minor
 * version from ServiceLocator data. evaluate loads the current user account, then the sensor data
 * for that account. It parses the major number from the sensor name and the minor number from the
 * sensor code. A missing account or missing data yields UNKNOWN, an older version yields
 * UPDATE_REQUIRED, and anything else yields VALID. updateView is overridden to style the view by
 * outcome and then show the result text.
 */
package de.weltalor.umd.activity.systemvalidation;

import android.app.Activity;
import android.content.Context;

import de.weltalor.umd.R;
import de.weltalor.umd.data.db.UmdDbDataAccessHelper;
import de.weltalor.umd.data.db.event.SensorEvent;
import de.weltalor.umd.data.db.event.UserAccount;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.vo.ViewValue;

/**
 * Checks whether the firmware version of the sensor is outdated.
 */
public class SensorVersionTest extends AbstractSystemTest {

	/**
	 * Filled by evaluate with the current account and then used to look up the sensor data; it is
	 * kept as a field between calls.
	 */
	private UserAccount versionDatabase;

	private SensorEvent sensorVersionInfo;

	public SensorVersionTest(Activity ctx, ViewValue settings) {
		super(ctx, settings);
	}

	/**
	 * The comparison is lexicographic: with required version 2.5, versions 1.9 and 2.3 are
	 * outdated, while 2.5 and 3.0 are not. && binds tighter than ||, so the equal-major clause is
	 * evaluated as one unit.
	 */
	private boolean isFirmwareOutdated(int majorVersion, int minorVersion) {
		// True if the major is below the required one, or equal with a lower minor.
		return majorVersion < ServiceLocator.INSTANCE.getData().getRequiredMajorVersion() || majorVersion == ServiceLocator.INSTANCE
				.getData().getRequiredMajorVersion() && minorVersion < ServiceLocator.INSTANCE.getData().getRequiredMinorVersion();
	}

	@Override
	protected void updateView(SystemValidationResult result) {
		if (settings.getView() != null) {
			// UPDATE_REQUIRED gets the default text style and every other result gets gray; both
			// branches leave the view not clickable.
			if (result == SystemValidationResult.UPDATE_REQUIRED) {
				settings.getView().setTextAppearance(
						activityRef.get().getApplicationContext(), R.style.text_context_default);
				settings.getView().setClickable(false);
			} else {
				settings.getView().setTextAppearance(
						activityRef.get().getApplicationContext(), R.style.text_not_clickable_gray);
				settings.getView().setClickable(false);
			}
		}
		if (settings.getView() != null) {
			showResultText(result);
		}
	}

	@Override
	protected String getFailureText() {
		// No failure text is given, because evaluate only returns UNKNOWN, UPDATE_REQUIRED or
		// VALID.
		return null;
	}

	@Override
	protected String getUnknownText() {
		Activity act = activityRef.get();

		String posText = null;
		if (act != null) {
			posText = act.getResources().getString(R.string.system_validation_no_sensor_available);
		}
		return posText;
	}

	@Override
	protected String getUpdateRequiredText() {
		Activity act = activityRef.get();

		String posText = null;
		if (act != null) {
			posText = act.getResources().getString(R.string.system_validation_new_firmware_version_available);
		}
		return posText;
	}

	@Override
	protected String getValidText() {
		Activity act = activityRef.get();

		String posText = null;
		if (act != null) {
			// VALID, meaning the version is not below the required one, is shown with the text
			// resource for no firmware version being available.
			posText = act.getResources().getString(R.string.system_validation_no_firmware_version_available);
		}
		return posText;
	}

	@Override
	protected SystemValidationResult evaluate() {

		Context ctx = activityRef.get().getApplicationContext();

		SystemValidationResult result;
		versionDatabase = UmdDbDataAccessHelper.findCurrentUserAccount(ctx);

		if (versionDatabase == null) {
			result = SystemValidationResult.UNKNOWN;
		} else {
			sensorVersionInfo = UmdDbDataAccessHelper.findSensorData(ctx, versionDatabase);

			// If either field is missing, no version can be parsed, so the outcome is UNKNOWN
			// rather than a comparison.
			if (sensorVersionInfo == null || sensorVersionInfo.getSensorName() == null || sensorVersionInfo.getSensorCode() == null) {

				result = SystemValidationResult.UNKNOWN;
			} else {
				// Both fields must hold decimal integers; for example, name "2" and code "5" give
				// version 2.5. Other text makes Integer.valueOf throw NumberFormatException out of
				// evaluate.
				int majorVersion = Integer.valueOf(sensorVersionInfo.getSensorName());
				int minorVersion = Integer.valueOf(sensorVersionInfo.getSensorCode());

				boolean isOutdated = isFirmwareOutdated(majorVersion, minorVersion);
				if (isOutdated) {

					result = SystemValidationResult.UPDATE_REQUIRED;
				} else {

					result = SystemValidationResult.VALID;
				}
			}
		}

		return result;
	}

	@Override
	public String getTestName() {
		return "TestSensorVersion";
	}
}
