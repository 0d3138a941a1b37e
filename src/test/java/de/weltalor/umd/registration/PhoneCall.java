package de.weltalor.umd.registration;

import android.os.SystemClock;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The phone's side of the call the app placed: the line is off-hook from the moment the call is
 * answered until the other end hangs up after the given time on the host clock, then idle again.
 * Use with @Config(shadows = PhoneCall.class).
 */
@Implements(TelephonyManager.class)
public class PhoneCall extends ShadowTelephonyManager {

	private volatile long hangUpAt;

	/** The placed call is answered now and lasts durationMillis. */
	public static void answer(TelephonyManager telephonyManager, long durationMillis) {
		PhoneCall call = Shadow.extract(telephonyManager);
		call.hangUpAt = SystemClock.elapsedRealtime() + durationMillis;
	}

	@Override
	@Implementation
	protected int getCallState() {
		return SystemClock.elapsedRealtime() < hangUpAt ? TelephonyManager.CALL_STATE_OFFHOOK : super.getCallState();
	}
}
