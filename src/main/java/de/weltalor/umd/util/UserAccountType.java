package de.weltalor.umd.util;

import android.util.SparseArray;

/**
 * enum for all user account types, stored in the Type column of the Account table.
 * The values are the same as those of layer.model.database.account.AccountType.
 */
public enum UserAccountType {
    ILLEGAL(-1),
    MAIN_USER(10),
    GUEST(20),
    CREATED_GUEST(30);

    private final int mValue;
    private final static SparseArray<UserAccountType> mAllEnums = new SparseArray<>();
    static {
        for (UserAccountType value : UserAccountType.values()) {
            mAllEnums.put(value.mValue, value);
        }
    }

    UserAccountType(int value) {
        this.mValue = value;
    }

    /**
     * @param value the integer value
     * @return the enum constant, ILLEGAL if the integer value is null or not recognized
     */
    public static UserAccountType fromValue(Integer value) {
        return value != null ? mAllEnums.get(value, ILLEGAL) : ILLEGAL;
    }

    public int getValue() {
        return mValue;
    }
}
