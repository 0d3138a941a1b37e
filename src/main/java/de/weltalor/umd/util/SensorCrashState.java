package de.weltalor.umd.util;

/**
 * Crash state reported by the sensor in a CRASH publish (the "state" byte). A higher code is the
 * more severe state (see DeviceState.compareState); NONE is the all-clear.
 */
public enum SensorCrashState {
    NONE(0),
    CRITICAL_IMPACT(1);

    private final int code;

    SensorCrashState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
