package de.weltalor.umd.util;

import android.util.SparseArray;

/**
 * enum for the action recorded with a user account (column Action).
 */
public enum UserAccountAction {
    ILLEGAL(-1);

    private final int mValue;
    private final static SparseArray<UserAccountAction> mAllEnums = new SparseArray<>();
    static {
        for (UserAccountAction value : UserAccountAction.values()) {
            mAllEnums.put(value.mValue, value);
        }
    }

    UserAccountAction(int value) {
        this.mValue = value;
    }

    /**
     * @param value the integer value
     * @return the enum constant, ILLEGAL if the integer value is null or not recognized
     */
    public static UserAccountAction fromValue(Integer value) {
        return value != null ? mAllEnums.get(value, ILLEGAL) : ILLEGAL;
    }

    public int getValue() {
        return mValue;
    }
}
