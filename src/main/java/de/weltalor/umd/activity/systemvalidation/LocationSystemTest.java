/*
 * Checks the GPS and network location providers through the system LocationManager, and passes
 * only when both are enabled. The manager is fetched once in the constructor. isProviderEnabled
 * reports false for a null manager or provider name. getFailureText queries the providers again at
 * display time to pick a message naming which of them is off.
 */
package de.weltalor.umd.activity.systemvalidation;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import de.weltalor.umd.R;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.vo.ViewValue;

/**
 * TestLocationSystem
 */
public class LocationSystemTest extends AbstractSystemTest {

    /**
     * May be null if getSystemService returns no manager; isProviderEnabled then reports every
     * provider as disabled.
     */
    private LocationManager locationManager;

    public LocationSystemTest(Activity ctx, ViewValue settings) {
        super(ctx, settings);
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected String getFailureText() {
        Activity act = activityRef.get();

        int textId;
        // Order matters: the both-off case is tested first, so GPS off and network off yields the
        // combined text rather than the GPS-only one.
        if (!isProviderEnabled(LocationManager.GPS_PROVIDER) && !isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            textId = R.string.system_validation_location_service_gps_and_network_disabled;
        } else if (!isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            textId = R.string.system_validation_location_service_gps_disabled;
        } else if (!isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            textId = R.string.system_validation_location_service_network_disabled;
        } else {
            // Reached when both providers are on at text time, for example after an exception in
            // evaluate or a change since evaluation.
            textId = R.string.system_validation_location_technical_problem;
        }

        String posText = null;
        if (act != null) {
            posText = act.getResources().getString(textId);
        }
        return posText;
    }

    @Override
    protected String getValidText() {
        Activity act = activityRef.get();

        String posText = null;
        if (act != null) {
            posText = act.getResources().getString(R.string.system_validation_location_service_enabled);
        }
        return posText;
    }

    @Override
    protected SystemValidationResult evaluate() {
        // Stays INVALID if a provider query throws, since the exception is only logged.
        SystemValidationResult result = SystemValidationResult.INVALID;

        try {

            if (isProviderEnabled(LocationManager.GPS_PROVIDER) && isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                result = SystemValidationResult.VALID;
            } else {
                result = SystemValidationResult.INVALID;
            }

        } catch (Exception ex) {
            Logger.errorWithThrowable("TestLocationSystem", ex.getMessage(), ex);
        }
        return result;
    }

    protected boolean isProviderEnabled(String name) {
        boolean active = false;
        if ((name != null) && (locationManager != null)) {
            active = locationManager.isProviderEnabled(name);
        }
        return active;
    }

    @Override
    public String getTestName() {
        return "TestLocationSystem";
    }
}
