/*
 * Declares the telephony queries the app uses: SIM state, cell info, device ID and phone-state
 * listening.
 */
package de.weltalor.umd.env.platform;

import android.telephony.PhoneStateListener;

import java.util.List;

/**
 * Interface for controling android telephony functionality
 * 
 */
public interface TelephonyControl {
	int getSimState();

	List getAllCellInfo();

	String getDeviceId();

	void listen(PhoneStateListener listener, int events);
}
