/*
 * Abstracts connecting a Google API client and requesting or removing fused location updates,
 * delivered either to a PendingIntent or to a LocationListener.
 */
package de.weltalor.umd.env.platform;

import android.app.PendingIntent;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public interface GoogleLocationControl {

  boolean isConnecting();

  boolean isConnected();

  void disconnect();

  void removeLocationPendingIntent(PendingIntent pendingIntent);

  void connect();

  void requestLocationPendingIntent(LocationRequest locationRequest, PendingIntent pendingIntent);

  void removeLocationListener(LocationListener locationListener);

  void requestLocationListener(LocationRequest locationRequest, LocationListener locationListener);
}
