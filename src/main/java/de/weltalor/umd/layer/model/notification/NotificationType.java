/*
 * Gives each notification kind a fixed integer id; the static block fills an id-to-constant lookup
 * and keeps the largest id in mMinValueValue, which ends at 99 for these constants.
 */
package de.weltalor.umd.layer.model.notification;

import android.util.SparseArray;

import java.util.Random;

public enum NotificationType {
    NONE(-1),
    STATE_OVERVIEW(10),
    WATCHDOG(90),
    WARNING(95),
    CRITICAL_ERROR(99),;

    private final int mId;

    private static final SparseArray mAllEnums = new SparseArray();
    private static final Random mRandom = new Random();
    private static final Object mLock = new Object();
    private static int mMinValueValue = 0;

    static {
        //initialize mapping structure for NotificationType
        mMinValueValue = 0;

        NotificationType[] notificationTypes = NotificationType.values();
        for (NotificationType notificationType : notificationTypes) {
            // A second constant with an already used id would replace the first one in the lookup.
            mAllEnums.put(notificationType.mId, notificationType);

            // The maximum starts at 0, so NONE's -1 never lowers it.
            mMinValueValue = Math.max(notificationType.getId(), mMinValueValue);
        }
    }

    NotificationType(int id) {
        this.mId = id;
    }

    public int getId() {
        return this.mId;
    }

}
