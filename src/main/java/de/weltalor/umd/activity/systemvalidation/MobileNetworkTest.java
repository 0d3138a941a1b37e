/*
 * Tests whether mobile data is usable by reading network states from ConnectivityManager through
 * ActivityHelper. A primary state of CONNECTED or CONNECTING passes; otherwise the secondary state
 * is tried. If the first attempt throws, the exception is logged and the secondary state is
 * consulted again, and a second failure is also logged. Without a ConnectivityManager the result
 * is INVALID.
 */
package de.weltalor.umd.activity.systemvalidation;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.helper.ActivityHelper;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.vo.ViewValue;

/**
 * TestMobileNetwork
 */
public class MobileNetworkTest extends AbstractSystemTest {

    /**
     * Fetched once in the constructor; evaluate skips all checks when it is null.
     */
    private ConnectivityManager connectivityManager;

    public MobileNetworkTest(Activity ctx, ViewValue settings) {
        super(ctx, settings);

        connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected String getFailureText() {
        String retVal = null;

        Activity act = activityRef.get();
        if (act != null) {
            retVal = act.getResources().getString(R.string.system_validation_mobile_data_disabled);
        }
        return retVal;
    }

    @Override
    protected String getValidText() {
        String retVal = null;

        Activity act = activityRef.get();
        if (act != null) {
            retVal = act.getResources().getString(R.string.system_validation_mobile_data_enabled);
        }
        return retVal;
    }

    @Override
    protected SystemValidationResult evaluate() {
        // The INVALID default covers three cases: a missing manager, both states being neither
        // CONNECTED nor CONNECTING, and an exception in both lookups.
        SystemValidationResult result = SystemValidationResult.INVALID;

        if (connectivityManager != null) {

            try {

                NetworkInfo.State mobileState = getMobileState();

                // CONNECTING counts as success, so a link that is still being set up passes.
                if (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING) {
                    result = SystemValidationResult.VALID;

                } else {
                    NetworkInfo.State fallbackState = getFallbackState();
                    if (fallbackState == NetworkInfo.State.CONNECTED || fallbackState == NetworkInfo.State.CONNECTING) {

                        result = SystemValidationResult.VALID;
                    }
                }

            } catch (Exception ex) {
                Logger.errorWithThrowable("TestMobileNetwork", ex.getMessage(), ex);

                // The fallback runs here too, so an exception from either lookup above does not
                // alone cause INVALID. For example, if the primary read throws and the secondary
                // state is CONNECTED, the result is VALID.
                try {
                    NetworkInfo.State fallbackState = getFallbackState();
                    if (fallbackState == NetworkInfo.State.CONNECTED || fallbackState == NetworkInfo.State.CONNECTING) {

                        result = SystemValidationResult.VALID;
                    } else {
                        result = SystemValidationResult.INVALID;
                    }
                } catch (Exception backupException) {
                    Logger.errorWithThrowable("TestMobileNetwork", backupException.getMessage(), backupException);
                }
            }
        }
        return result;
    }

    /**
     * Protected so a subclass can supply the state; only the two states tested in evaluate count
     * as connected.
     */
    protected NetworkInfo.State getMobileState() {
        NetworkInfo.State state = ActivityHelper.getPrimaryNetworkState(connectivityManager);
        return state;
    }

    protected NetworkInfo.State getFallbackState() {
        NetworkInfo.State state = ActivityHelper.getSecondaryNetworkState(connectivityManager);
        return state;
    }

    @Override
    public String getTestName() {
        return "TestMobileNetwork";
    }
}
