/*
 * Forwards to the system LocationManager obtained from the Context. With a null Context, requests
 * are dropped and every provider reports disabled.
 */
package de.weltalor.umd.env.platform;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

public class LocationControlImpl implements LocationControl {

  private LocationManager locationManager = null;

  public LocationControlImpl(Context context) {
    if (context != null) {

      this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
  }

  @Override
  public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
    if (locationManager != null) {
      // minTime is in milliseconds and minDistance in meters, as LocationManager expects, and both
      // are passed through unchanged.
      locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
    }
  }

  @Override
  public boolean isProviderEnabled(String provider) {
    return locationManager != null ? locationManager.isProviderEnabled(provider) : false;
  }

}
