/*
 * STAND-IN for the Google Maps SDK's map fragment (Google Play services cannot be had here).
 * A Robolectric shadow of com.google.android.gms.maps.SupportMapFragment: its view is a MapView that starts
 * no Play-services renderer (with ShadowMapView), and getMapAsync hands the app's OnMapReadyCallback the same
 * recording GoogleMap as ShadowMapView does; ShadowMapView.lastMap() is the map last handed out.
 * Use with @Config(shadows = {ShadowMapView.class, ShadowSupportMapFragment.class}).
 */
package google;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SupportMapFragment.class, isInAndroidSdk = false)
public class ShadowSupportMapFragment {

	@Implementation
	protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new MapView(inflater.getContext());
	}

	@Implementation
	protected void getMapAsync(OnMapReadyCallback callback) {
		ShadowMapView.handMap(callback);
	}
}
