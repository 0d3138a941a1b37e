package de.weltalor.umd.util;

import android.util.SparseArray;

/**
 * enum for the state of a stored sensor record (column "State" of the table Sensor).
 * Possible values for this enum:
 * - ILLEGAL
 * - VALID
 * - RESET
 *
 * The values are the ones Room's SensorState stores in the same column.
 */
public enum SensorStatus {
    ILLEGAL(-1),
    VALID(10),
    RESET(20);

    private final int mValue;
    private final static SparseArray<SensorStatus> mAllEnums = new SparseArray<>();
    static {
        for (SensorStatus value : SensorStatus.values()) {
            mAllEnums.put(value.mValue, value);
        }
    }

    SensorStatus(int value) {
        this.mValue = value;
    }

    /**
     * static lookup to return the enum constant to the
     * integer value
     * @param value the integer value
     * @return the enum constant ILLEGAL if the integer value is not recognized
     */
    public static SensorStatus fromValue(Integer value) {
        return value != null ? mAllEnums.get(value, ILLEGAL) : ILLEGAL;
    }

    public int getValue() {
        return mValue;
    }
}
