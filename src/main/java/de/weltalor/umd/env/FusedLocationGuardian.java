/*
 * Location source built on the Google Play services fused provider. onUpdate stores interval and
 * displacement and, if the client is connected, registers this object as a listener and a pending
 * intent to FusedLocationIntentService, using two requests built from the same values; otherwise
 * it starts connecting, and onConnected calls onUpdate again with the stored values to finish.
 * deactivate unregisters both, clears the stored values and disconnects. Connection problems are
 * shown as a toast, and platform provider callbacks report to the state machine whether network
 * location is enabled.
 */
package de.weltalor.umd.env;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.weltalor.umd.R;
import de.weltalor.umd.env.platform.AddressLookup;
import de.weltalor.umd.env.platform.GeocoderImpl;
import de.weltalor.umd.env.platform.GoogleLocationControl;
import de.weltalor.umd.env.platform.GoogleLocationImpl;
import de.weltalor.umd.env.platform.LocationControl;
import de.weltalor.umd.env.platform.LocationControlImpl;
import de.weltalor.umd.service.FusedLocationIntentService;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.Logger;

public class FusedLocationGuardian extends AbstractLocationGuardian implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, android.location.LocationListener {

    private final GoogleLocationControl fusedClient;
    private final LocationControl providerStatus;
    private LocationRequest locationRequest;
    private LocationRequest passiveRequest;
    /**
     * Kept so deactivate can remove the same pending intent that onUpdate registered.
     */
    private PendingIntent pendingIntent;
    /**
     * Last values passed to onUpdate, kept for the retry in onConnected; deactivate resets both to
     * 0.
     */
    private long interval = 0;
    private long displacement = 0;

    public FusedLocationGuardian(Context context) {
        this(context, new LocationControlImpl(context), new GeocoderImpl(context));
    }

    public FusedLocationGuardian(Context context, LocationControl providerStatus,
                                    AddressLookup geocoder) {
        super(context, geocoder);
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);
        this.fusedClient = new GoogleLocationImpl(builder.build());
        this.providerStatus = providerStatus;
    }

    private LocationRequest createLocationRequest() {
        // Builds a request from the stored fields: any displacement above 0 selects balanced power
        // accuracy, otherwise high accuracy. Example: onUpdate(60000, 50) gives balanced priority,
        // interval and fastest interval 60000 ms, and smallest displacement 50 metres.
        LocationRequest locReq = LocationRequest.create();
        if (locReq != null) {
            locReq.setPriority(displacement > 0 ? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                    : LocationRequest.PRIORITY_HIGH_ACCURACY);
            locReq.setInterval(interval);
            locReq.setFastestInterval(interval);
            locReq.setSmallestDisplacement(displacement);
        }
        return locReq;
    }

    @Override
    public synchronized void deactivate() {
        // Without a client this returns at once; otherwise active and the stored parameters are
        // cleared even while the client is still connecting or suspended.
        if (fusedClient == null)
            return;
        super.deactivate();
        displacement = 0;
        interval = 0;
        if (fusedClient.isConnected()) {
            // Removal happens only on a connected client; otherwise only the disconnect below
            // runs.
            fusedClient.removeLocationPendingIntent(pendingIntent);
            fusedClient.removeLocationListener(this);
        }
        fusedClient.disconnect();
    }

    @Override
    public synchronized void onUpdate(long interval, long displacement) {
        // Ignored while active, so new parameters take effect only after deactivate.
        if (active || fusedClient == null)
            return;
        // Stored before the connection check so onConnected can reuse them.
        this.displacement = displacement;
        this.interval = interval;
        if (fusedClient.isConnected()) {
            locationRequest = createLocationRequest();
            passiveRequest = createLocationRequest();
            Intent iService = new Intent(context, FusedLocationIntentService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps the same pending intent identity on
            // each registration; FLAG_MUTABLE lets the location service add its results to the
            // intent.
            pendingIntent = PendingIntent.getService(context, 0, iService, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            fusedClient.requestLocationListener(locationRequest, this);
            fusedClient.requestLocationPendingIntent(passiveRequest, pendingIntent);
            // active is set only here, after both registrations, and stays false while the client
            // is connecting.
            active = true;
        } else if (!fusedClient.isConnecting()) {
            fusedClient.connect();
        }
    }

    // COMPAT to LocationListener
    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
    }

    @Override
    public void onConnected(Bundle bnd) {
        Logger.warn("FusedLocationGuardian", "## onConnect startListening(" + interval + ", " + displacement + ")");
        // Completes a registration that onUpdate began while the client was not connected.
        onUpdate(interval, displacement);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        try {
            String locationMask = this.context.getString(R.string.location_connection_failed);
            // The cause code is inserted into the location_connection_failed text; any failure
            // building or showing the toast is logged, not thrown.
            String msg = String.format(locationMask, Integer.toString(cause));
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        } catch (Exception exc) {
            Logger.errorWithThrowable("FusedLocationGuardian", exc.getMessage(), exc);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult cr) {
        try {
            String locationMask = this.context.getString(R.string.location_connection_failed);
            // A null result is shown as <null>, otherwise as cr= followed by the error code.
            String crValue = (cr != null) ? "cr=" + cr.getErrorCode() : "<null>";
            String msg = String.format(locationMask, crValue);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        } catch (Exception exc) {
            Logger.errorWithThrowable("FusedLocationGuardian", exc.getMessage(), exc);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Only the network provider is handled; the event follows its current enabled state rather
        // than which callback fired, so enable and disable behave the same.
        if (provider != null && provider.equals(LocationManager.NETWORK_PROVIDER)) {
            if(providerStatus.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.WLAN_LOCATION_ENABLED);
            else
                EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.WLAN_LOCATION_DISABLED);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Same check and events as onProviderEnabled.
        if (provider != null && provider.equals(LocationManager.NETWORK_PROVIDER)) {
            if(providerStatus.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.WLAN_LOCATION_ENABLED);
            else
                EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.WLAN_LOCATION_DISABLED);
        }
    }

    @Override
    protected boolean isSignificantChange(Location loc, Location last) {
        // Accepts a fix whose reported accuracy is under 1000 metres, regardless of the previous
        // fix.
        return ((loc.getAccuracy() < 1000.0f));
    }
}
