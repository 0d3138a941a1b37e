/*
 * Decides from a Context whether the device counts as being in the national area.
 */
package de.weltalor.umd.env.platform;

import android.content.Context;

public interface PlatformCheck {
	boolean isInNationalArea(Context context);
}
