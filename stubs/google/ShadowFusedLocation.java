/*
 * STAND-IN for Google Play services' fused location provider (cannot be had here).
 * Robolectric shadows of GoogleApiClient.Builder and of the FusedLocationProviderApi behind
 * LocationServices.FusedLocationApi (class com.google.android.gms.internal.location.zzbb of
 * play-services-location 21.3.0): build() gives a client that connects at once (its
 * ConnectionCallbacks.onConnected runs on the main looper, as Play services calls it), and
 * requestLocationUpdates / removeLocationUpdates keep the app's LocationListeners. deliver(location)
 * hands a fix to every registered listener on the main looper, as the fused provider does.
 * Use with @Config(shadows = {ShadowFusedLocation.class, ShadowFusedLocation.Builder.class}).
 */
package google;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@Implements(className = "com.google.android.gms.internal.location.zzbb", isInAndroidSdk = false)
public class ShadowFusedLocation {

	private static final List<LocationListener> listeners = new CopyOnWriteArrayList<>();
	private static volatile LocationRequest lastRequest;

	@Resetter
	public static void reset() {
		listeners.clear();
		lastRequest = null;
	}

	/** The listeners the app keeps registered. */
	public static List<LocationListener> listeners() {
		return new ArrayList<>(listeners);
	}

	public static LocationRequest lastRequest() {
		return lastRequest;
	}

	/** A new fix from the fused provider: every registered listener gets it on the main looper. */
	public static void deliver(Location location) {
		Handler main = new Handler(Looper.getMainLooper());
		for (LocationListener listener : listeners) {
			main.post(() -> listener.onLocationChanged(location));
		}
	}

	@Implementation
	protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		lastRequest = request;
		listeners.add(listener);
		return null;
	}

	@Implementation
	protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		listeners.remove(listener);
		return null;
	}

	/** GoogleApiClient.Builder: keeps the callbacks, and build() gives a client of this stand-in. */
	@Implements(value = GoogleApiClient.Builder.class, isInAndroidSdk = false)
	public static class Builder {
		@RealObject
		private GoogleApiClient.Builder real;
		private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

		@Implementation
		protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
			callbacks.add(listener);
			return real;
		}

		@Implementation
		protected GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
			return real;
		}

		@Implementation
		protected GoogleApiClient.Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
			return real;
		}

		@Implementation
		protected GoogleApiClient build() {
			return new Client(callbacks);
		}
	}

	/** A client to the stand-in: connecting always succeeds. */
	static class Client extends GoogleApiClient {
		private final List<ConnectionCallbacks> callbacks;
		private volatile boolean connected;

		Client(List<ConnectionCallbacks> callbacks) {
			this.callbacks = new CopyOnWriteArrayList<>(callbacks);
		}

		@Override public void connect() {
			new Handler(Looper.getMainLooper()).post(() -> {
				connected = true;
				for (ConnectionCallbacks callback : callbacks) {
					callback.onConnected(null);
				}
			});
		}
		@Override public void disconnect() { connected = false; }
		@Override public boolean isConnected() { return connected; }
		@Override public boolean isConnecting() { return false; }
		@Override public ConnectionResult blockingConnect() { connected = true; return new ConnectionResult(ConnectionResult.SUCCESS); }
		@Override public ConnectionResult blockingConnect(long timeout, TimeUnit unit) { return blockingConnect(); }
		@Override public ConnectionResult getConnectionResult(Api<?> api) { return new ConnectionResult(ConnectionResult.SUCCESS); }
		@Override public PendingResult<Status> clearDefaultAccountAndReconnect() { return null; }
		@Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
		@Override public void reconnect() { disconnect(); connect(); }
		@Override public void registerConnectionCallbacks(ConnectionCallbacks listener) { callbacks.add(listener); }
		@Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }
		@Override public void stopAutoManage(androidx.fragment.app.FragmentActivity activity) { }
		@Override public void unregisterConnectionCallbacks(ConnectionCallbacks listener) { callbacks.remove(listener); }
		@Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }
		@Override public boolean hasConnectedApi(Api<?> api) { return connected; }
		@Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) { return callbacks.contains(listener); }
		@Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
	}
}
