/*
 * Chooses the location source: the fused Play services guardian when AndroidHelper reports Play
 * services available, otherwise the platform location manager guardian.
 */
package de.weltalor.umd.env;

import android.content.Context;

import de.weltalor.umd.activity.helper.AndroidHelper;

public class GuardianFactory {

    public static AbstractLocationGuardian createGuardian(Context applicationContext) {
        // check Play Services availability
        if(AndroidHelper.ensurePlayServicesAvailable(applicationContext, null)) {
            return new FusedLocationGuardian(applicationContext);
        } else {
            return new DefaultLocationGuardian(applicationContext);
        }
    }
}
