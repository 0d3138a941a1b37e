/*
 * Location source built on the platform location manager: onUpdate registers this listener with
 * the gps, network and passive providers once, until deactivate clears the inherited active flag.
 * Provider callbacks keep this in line with the device settings, restarting updates when a
 * provider comes back and stopping them when both gps and network are off, and each such change
 * reports the GPS state to the state machine. isSignificantChange accepts a fix only when its
 * accuracy is below 1000 metres.
 */
package de.weltalor.umd.env;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import de.weltalor.umd.R;
import de.weltalor.umd.env.platform.AddressLookup;
import de.weltalor.umd.env.platform.GeocoderImpl;
import de.weltalor.umd.env.platform.LocationControl;
import de.weltalor.umd.env.platform.LocationControlImpl;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.Logger;

/**
 * {@link LocationListener} for location updates of the gps, network and passive providers.
 */

public class DefaultLocationGuardian extends AbstractLocationGuardian implements android.location.LocationListener {

    private final String[] providers = {"gps", "network", "passive"};
    private final LocationControl locationProvider;
    /**
     * Static, so all instances share it; only the one-argument constructor sets it, after
     * delegation, from a resource, and it serves as the default interval.
     */
    private static int locationInterval;

    public DefaultLocationGuardian(Context context) {
        this(context, new LocationControlImpl(context), new GeocoderImpl(context));
        locationInterval = context.getResources().getInteger(R.integer.national_location_interval);
    }

    public DefaultLocationGuardian(Context context, LocationControl locationProvider,
                                      AddressLookup geocoder) {
        super(context, geocoder);
        this.locationProvider = locationProvider;
    }



    private final void requestProviderUpdates(int batteryLevel, long interval, long distance) {
        if (locationProvider == null)
            return;
        // Each provider is registered separately, so one that throws is logged and the rest are
        // still registered. An interval of 0 becomes locationInterval and a distance of 0 becomes
        // 10.
        for (int i = 0; i < providers.length; i++) {
            String anProvider = providers[i];
            try {
                locationProvider.requestLocationUpdates(anProvider,
                        (interval==0) ? locationInterval : interval,
                        (distance==0) ? 10.0f : distance, DefaultLocationGuardian.this);
            } catch (Exception e) {
              Logger.errorWithThrowable("DefaultLocationGuardian", e.getMessage(), e);
            }
        }
    }

    private final void notifyGpsState() {
        final EnvironmentStateEvent evt = (locationProvider != null && locationProvider.isProviderEnabled(
                LocationManager.GPS_PROVIDER)) ? EnvironmentStateEvent.GPS_LOCATION_ENABLED
                : EnvironmentStateEvent.GPS_LOCATION_DISABLED;
        EnvironmentStateMachine.getInstance().reportEvent(context, evt);
    }

    @Override
    public synchronized void onUpdate(long interval, long distance) {
        // The active check makes repeated calls do nothing until deactivate; parameters of later
        // calls are ignored.
        if (!active) {
            active = true;
            requestProviderUpdates(BatteryMonitor.getBatteryLevel(), interval, distance);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Updates stop only when both gps and network are off; the GPS state is reported either
        // way.
        if (!locationProvider.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !locationProvider.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            deactivate();
        }
        notifyGpsState();
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (!active) {
            Logger.warn("DefaultLocationGuardian", "## onProviderEnabeld:  startListening(0, 0)");
            // Restarts with 0, 0, which requestProviderUpdates turns into the default interval and
            // a distance of 10.
            onUpdate(0, 0);
        }
        notifyGpsState();
    }

    @Override
    protected boolean isSignificantChange(Location loc, Location last) {
        // Accepts any fix whose reported accuracy is under 1000 metres; the previous fix is not
        // consulted.
        return loc.getAccuracy() < 1000.0f;
    }
}
