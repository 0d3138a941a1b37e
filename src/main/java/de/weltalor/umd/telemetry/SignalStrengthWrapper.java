/*
 * Holds an optional Android SignalStrength and exposes it and its text form.
 */
package de.weltalor.umd.telemetry;

import android.telephony.SignalStrength;

public class SignalStrengthWrapper {
	private final SignalStrength signalStrength;

	public SignalStrengthWrapper(SignalStrength signalStrength) {
		super();
		this.signalStrength = signalStrength;
	}

	public SignalStrength getSignalStrength() {
		return signalStrength;
	}

	@Override
	public String toString() {
		// Returns null, not the string "null", when nothing is wrapped.
		return this.signalStrength != null ? this.signalStrength.toString() : null;
	}
}
