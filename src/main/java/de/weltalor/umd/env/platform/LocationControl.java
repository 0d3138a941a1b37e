/*
 * Abstracts requesting platform location updates per provider and checking whether a provider is
 * enabled.
 */
package de.weltalor.umd.env.platform;

import android.location.LocationListener;

public interface LocationControl {
  void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener);

  boolean isProviderEnabled(String provider);
}
