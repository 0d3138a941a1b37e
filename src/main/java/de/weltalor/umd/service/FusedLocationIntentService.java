/*
 * Receives location updates delivered as intents on the IntentService worker thread and forwards
 * each carried Location to the app environment held by AppInitializer, if one exists.
 */
package de.weltalor.umd.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.util.Logger;

public class FusedLocationIntentService extends IntentService {

    public FusedLocationIntentService() {
        this("Fused Location Intent Service");
    }

    public FusedLocationIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (null != intent && intent.hasExtra("com.google.android.location.LOCATION")) {
                Location location = intent.getParcelableExtra("com.google.android.location.LOCATION");
                // Without an environment the location is discarded.
                if(AppInitializer.getInstance().getEnvironment() != null) {
                    AppInitializer.getInstance().getEnvironment().onLocationChanged(location);
                }
            }
        } catch (Exception e) {
            // Failures are logged at debug level and dropped, so a bad intent ends quietly.
            Logger.debugWithThrowable("FusedLocationIntentService", e.getMessage(),e);
        }
    }
}
