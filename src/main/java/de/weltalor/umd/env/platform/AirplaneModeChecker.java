package de.weltalor.umd.env.platform;

import android.content.Context;

import de.weltalor.umd.activity.helper.AndroidHelper;

/**
 * A {@link PlatformCheck} implementation based on the current airplane mode.
 */
public class AirplaneModeChecker implements PlatformCheck {

	@Override
	public boolean isInNationalArea(Context context) {
		// A null context counts as outside the national area; otherwise the airplane mode setting
		// decides.
		return context != null ? AndroidHelper.isAirplaneModeOn(context) : false;
	}
}
