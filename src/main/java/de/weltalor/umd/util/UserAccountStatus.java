package de.weltalor.umd.util;

import android.util.SparseArray;

/**
 * enum for all UserAccountStatus
 * Possible values for this enum:
 * - LOCKED
 * - IN_REGISTRATION
 * - IN_REGISTRATION_LOCKED
 * - NOT_VALID_YET
 * - NOT_VALID_YET_LOCKED
 * - ACTIVE
 * - ACTIVE_LOCKED
 * - DEACTIVE
 * - DEACTIVE_LOCKED
 *
 * Maps integer values 'from' and 'to' user account status constants
 */
public enum UserAccountStatus {
    /**
     * Each _LOCKED constant is its base value plus LOCKED's 1. For example, ACTIVE 128 becomes
     * ACTIVE_LOCKED 129 and DEACTIVE 1024 becomes DEACTIVE_LOCKED 1025.
     */
    ILLEGAL(-1),
    LOCKED(1),
    IN_REGISTRATION(2),
    IN_REGISTRATION_LOCKED(3),
    NOT_VALID_YET(8),
    NOT_VALID_YET_LOCKED(9),
    ACTIVE(128),
    ACTIVE_LOCKED(129),
    DEACTIVE(1024),
    DEACTIVE_LOCKED(1025);

    private final int mValue;
    /**
     * Keyed by each constant's integer value and filled once in the static block, so fromValue
     * needs only a single lookup.
     */
    private final static SparseArray mAllEnums = new SparseArray<>();
    static {
        UserAccountStatus[] values = UserAccountStatus.values();
        for(UserAccountStatus value : values){
            // Values must stay unique, because a duplicate would overwrite the earlier constant
            // here.
            mAllEnums.put(value.mValue, value);
        }
    }

    UserAccountStatus(int value) {
        this.mValue = value;
    }

    /**
     * static lookup to return the enum constant to the
     * integer value
     * @param value the integer value
     * @return the enum constant ILLEGAL if the integer value is not recognized
     */
    public static UserAccountStatus fromValue(Integer value) {
        // A null or unknown value yields ILLEGAL and never null. For example, 129 gives
        // ACTIVE_LOCKED and 4 gives ILLEGAL.
        return value != null? (UserAccountStatus) mAllEnums.get(value, ILLEGAL) : ILLEGAL;
    }

    public int getValue() {
        return mValue;
    }
}
