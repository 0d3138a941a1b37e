/*
 * Forwards connection and fused-location calls to the GoogleApiClient given at construction. Every
 * method checks the client for null, then does nothing or reports false, so a null client quietly
 * turns off location handling.
 */
package de.weltalor.umd.env.platform;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class GoogleLocationImpl implements GoogleLocationControl {

  /**
   * It is final and may be null, and nothing here replaces it, so a null client stays inert for
   * the object's whole life.
   */
  private final GoogleApiClient apiClient;

  public GoogleLocationImpl(GoogleApiClient googleApiClient) {
    this.apiClient = googleApiClient;
  }

  @Override
  public boolean isConnecting() {
    return apiClient != null ? apiClient.isConnecting() : false;
  }

  @Override
  public boolean isConnected() {
    return apiClient != null ? apiClient.isConnected() : false;
  }

  @Override
  public void disconnect() {
    if (apiClient != null) {
      apiClient.disconnect();
    }
  }

  @Override
  public void connect() {
    if (apiClient != null) {
      apiClient.connect();
    }
  }

  @Override
  public void requestLocationPendingIntent(LocationRequest locationRequest, PendingIntent pendingIntent) {
    if (apiClient != null) {
      // These calls do not check isConnected, so the caller is expected to have connected the
      // client before requesting updates.
      LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, pendingIntent);
    }
  }

  @Override
  public void removeLocationListener(LocationListener listener) {
    if (apiClient != null) {
      // Removal has to use the same listener object that was registered.
      LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, listener);
    }
  }

  @Override
  public void requestLocationListener(LocationRequest locationRequest, LocationListener listener) {
    if (apiClient != null) {
      LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, listener);
    }
  }

  @Override
  public void removeLocationPendingIntent(PendingIntent pendingIntent) {
    if (apiClient != null) {
      LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, pendingIntent);
    }
  }
}
