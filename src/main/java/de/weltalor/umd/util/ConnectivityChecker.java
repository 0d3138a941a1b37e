package de.weltalor.umd.util;

import android.content.Context;

/**
 * Connectivity checker
 */
public interface ConnectivityChecker {
    /**
     * Retrieves the data connectivity state of the provided context
     *
     * @param context the context to check for
     * @return true if data connectivity is active, false otherwise.
     */
    boolean isDataEnabled(Context context);

    /**
     * Retrieves the airplane mode state of the provided context.
     *
     * @param context the context to check for
     * @return true if airplane mode is enabled, false otherwise.
     */
    boolean isAirplaneModeEnabled(Context context);
}
