/*
 * Reports whether the Google location setting is allowed, using a three-valued Boolean from
 * AndroidHelper: true gives VALID, false gives INVALID and null gives UNKNOWN. Each outcome has
 * its own localized text read from the activity's resources. Every text getter returns null when
 * activityRef yields no activity.
 */
package de.weltalor.umd.activity.systemvalidation;

import android.app.Activity;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.helper.AndroidHelper;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.vo.ViewValue;

/**
 * TestGoogleLocationAccess
 */
public class GoogleLocationAccessTest extends AbstractSystemTest {

    public GoogleLocationAccessTest(Activity ctx, ViewValue settings) {
        super(ctx, settings);
    }

    @Override
    protected String getFailureText() {
        Activity act = activityRef.get();

        String posText = null;
        if (act != null) {
            posText = act.getResources().getString(R.string.system_validation_google_location_access_disabled);
        }
        return posText;
    }

    @Override
    protected String getUnknownText() {
        Activity act = activityRef.get();

        String posText = null;
        if (act != null) {
            posText = act.getResources().getString(R.string.system_validation_google_location_access_unknown);
        }
        return posText;
    }

    @Override
    protected String getValidText() {
        Activity act = activityRef.get();

        String posText = null;
        if (act != null) {
            posText = act.getResources().getString(R.string.system_validation_google_location_access_enabled);
        }
        return posText;
    }

    @Override
    protected SystemValidationResult evaluate() {
        // Initialized to INVALID so that an exception from the lookup, which is logged below, ends
        // as INVALID rather than UNKNOWN.
        SystemValidationResult result = SystemValidationResult.INVALID;

        try {

            Boolean isGoogleLocationSettingAllowed = isGoogleLocationAllowed();

            // Null is checked before unboxing, because unboxing a null Boolean would throw
            // NullPointerException. The catch would then return INVALID instead of UNKNOWN.
            if (isGoogleLocationSettingAllowed != null) {
                if (isGoogleLocationSettingAllowed) {
                    result = SystemValidationResult.VALID;
                } else {
                    result = SystemValidationResult.INVALID;
                }
            } else {
                result = SystemValidationResult.UNKNOWN;
            }

        } catch (Exception ex) {
            Logger.errorWithThrowable("TestGoogleLocationAccess", ex.getMessage(), ex);
        }
        return result;
    }

    protected Boolean isGoogleLocationAllowed() {
        // activityRef.get() may be null here, and that value is passed straight to AndroidHelper.
        Boolean value = AndroidHelper.getGoogleLocationSetting(activityRef.get());
        return value;
    }

    @Override
    public String getTestName() {
        return "TestGoogleLocationAccess";
    }
}
