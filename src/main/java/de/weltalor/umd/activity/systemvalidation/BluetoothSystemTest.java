/*
 * Checks whether Bluetooth is switched on by asking the Bluetooth service from ServiceLocator, and
 * supplies the localized texts for the enabled and disabled outcomes. evaluate maps the boolean
 * from isBluetoothEnabled to VALID or INVALID.
 */
package de.weltalor.umd.activity.systemvalidation;

import android.app.Activity;

import de.weltalor.umd.R;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.vo.ViewValue;

public class BluetoothSystemTest extends AbstractSystemTest {

	public BluetoothSystemTest(Activity ctx, ViewValue settings) {
		super(ctx, settings);
	}

	@Override
	protected String getFailureText() {
		// Both text getters return null when activityRef yields no activity.
		Activity act = activityRef.get();

		String posText = null;
		if (act != null) {
			posText = act.getResources().getString(R.string.system_validation_bluetooth_disabled);
		}
		return posText;
	}

	@Override
	protected String getValidText() {
		Activity act = activityRef.get();

		String posText = null;
		if (act != null) {
			posText = act.getResources().getString(R.string.system_validation_bluetooth_enabled);
		}
		return posText;
	}

	@Override
	protected SystemValidationResult evaluate() {
		// Starts as INVALID so that an exception from the service lookup, which is only logged,
		// still yields INVALID.
		SystemValidationResult result = SystemValidationResult.INVALID;


		try {

			boolean isEnabled = isBluetoothEnabled();

			if (isEnabled) {
				result = SystemValidationResult.VALID;
			} else {
				result = SystemValidationResult.INVALID;
			}

		} catch (Exception ex) {
			Logger.errorWithThrowable("TestBlueToothSystem", ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * Protected so a subclass can substitute the check; any exception thrown here is caught in
	 * evaluate.
	 */
	protected boolean isBluetoothEnabled() {
		boolean result = ServiceLocator.INSTANCE.getBluetoothService().isEnabled();
		return result;
	}

	@Override
	public String getTestName() {
		return "TestBlueToothSystem";
	}

}
