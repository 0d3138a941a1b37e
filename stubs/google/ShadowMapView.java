/*
 * STAND-IN for the Google Maps SDK's map (Google Play services cannot be had here).
 * A Robolectric shadow of com.google.android.gms.maps.MapView: the view starts no Play-services
 * renderer; getMapAsync hands the app's OnMapReadyCallback, on the main looper as the SDK does, a real
 * com.google.android.gms.maps.GoogleMap whose delegate (the SDK's seam, IGoogleMapDelegate) is a small
 * recording map: it keeps the map type, the camera moves and every marker, circle, polyline and polygon
 * the app draws, with the calls made on each (moved position, new radius, new points ...).
 * Use with @Config(shadows = ShadowMapView.class); lastMap() is the map last handed out.
 */
package google;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(value = MapView.class, isInAndroidSdk = false)
public class ShadowMapView extends ShadowViewGroup {

	/** What the app did on one map object (the map itself or a shape on it): method name and arguments. */
	public static class Recorded implements InvocationHandler {
		public final String kind;
		public final Object[] options;
		public final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());
		public final List<Recorded> shapes = Collections.synchronizedList(new ArrayList<>());

		Recorded(String kind, Object[] options) {
			this.kind = kind;
			this.options = options;
		}

		/** The shapes added by the given map call (addMarker, addCircle, addPolyline, addPolygon). */
		public List<Recorded> shapes(String addCall) {
			List<Recorded> result = new ArrayList<>();
			synchronized (shapes) {
				for (Recorded shape : shapes) {
					if (shape.kind.equals(addCall)) {
						result.add(shape);
					}
				}
			}
			return result;
		}

		/** The arguments of the last call of that name, or null. */
		public Object[] last(String name) {
			synchronized (calls) {
				for (int i = calls.size() - 1; i >= 0; i--) {
					if (name.equals(calls.get(i)[0])) {
						return (Object[]) calls.get(i)[1];
					}
				}
			}
			return null;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
					case "hashCode": return System.identityHashCode(proxy);
					case "equals": return proxy == args[0];
					default: return kind;
				}
			}
			calls.add(new Object[] {method.getName(), args});
			Class<?> type = method.getReturnType();
			if (type.isInterface() && !type.getName().startsWith("android.")) {
				// a new object on the map (marker, circle, ...) the SDK hands back to the app
				Recorded shape = new Recorded(method.getName(), args);
				shapes.add(shape);
				return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, shape);
			}
			if (type == boolean.class) return false;
			if (type == int.class) return 0;
			if (type == long.class) return 0L;
			if (type == float.class) return 0f;
			if (type == double.class) return 0d;
			return null;
		}
	}

	private static volatile Recorded lastMap;

	/** The recording behind the map last handed to an OnMapReadyCallback. */
	public static Recorded lastMap() {
		return lastMap;
	}

	@Resetter
	public static void reset() {
		lastMap = null;
	}

	@Implementation
	protected void onCreate(android.os.Bundle savedInstanceState) {
	}

	@Implementation
	protected void onResume() {
	}

	@Implementation
	protected void onPause() {
	}

	@Implementation
	protected void onDestroy() {
	}

	/**
	 * What MapsInitializer does once Play services answer: hands the SDK's static factories
	 * (BitmapDescriptorFactory, CameraUpdateFactory) their delegate, here a recording one.
	 */
	private static void initializeFactories() {
		for (Class<?> factory : new Class<?>[] {BitmapDescriptorFactory.class, CameraUpdateFactory.class}) {
			for (Method method : factory.getMethods()) {
				Class<?>[] types = method.getParameterTypes();
				if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == void.class && types.length == 1
						&& types[0].isInterface()) {
					try {
						method.invoke(null, Proxy.newProxyInstance(types[0].getClassLoader(), new Class<?>[] {types[0]},
								new Recorded(factory.getSimpleName(), null)));
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}

	@Implementation
	protected void getMapAsync(OnMapReadyCallback callback) {
		handMap(callback);
	}

	/** Hands the callback, on the main looper, a new GoogleMap over a recording delegate (also for ShadowSupportMapFragment). */
	static void handMap(OnMapReadyCallback callback) {
		Recorded map = new Recorded("map", null);
		initializeFactories();
		IGoogleMapDelegate delegate = (IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
				new Class<?>[] {IGoogleMapDelegate.class}, map);
		lastMap = map;
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(new GoogleMap(delegate)));
	}
}
