/*
 * Implements the connectivity checks by passing each query straight to AndroidHelper, adding no
 * logic of its own, so the results depend entirely on that helper's checks.
 */
package de.weltalor.umd.util;

import android.content.Context;

import de.weltalor.umd.activity.helper.AndroidHelper;

/**
 * Connectivity checker implementation
 */
public class DefaultConnectivityChecker implements ConnectivityChecker {

    @Override
    public boolean isDataEnabled(Context context) {
        return AndroidHelper.isNetworkConnected(context);
    }

    @Override
    public boolean isAirplaneModeEnabled(Context context) {
        return AndroidHelper.isAirplaneModeOn(context);
    }
}
