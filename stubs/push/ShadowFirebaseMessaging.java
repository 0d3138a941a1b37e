/*
 * STAND-IN for Firebase Cloud Messaging's token service (FCM cannot be had here).
 * A Robolectric shadow of com.google.firebase.messaging.FirebaseMessaging: getInstance() hands out
 * one instance without starting Firebase, and getToken() answers with the push token this
 * installation holds (TOKEN, or a token a test set; null = FCM answers SERVICE_NOT_AVAILABLE),
 * the way FCM's task completes on the main thread. The app's push service seam
 * (os/BluetoothFactory.pushService().fetchPushReference) runs unchanged against it. Messages FCM
 * would deliver are handed to the app's FCMPushListener by the test, as Firebase calls it.
 * Use with @Config(shadows = ShadowFirebaseMessaging.class).
 */
package push;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {

	/** The token FCM hands out to this installation unless a test sets another one. */
	public static final String TOKEN = "fcm-token-standin-0001";

	private static volatile String token = TOKEN;

	private static FirebaseMessaging instance;

	/** Sets the token FCM hands out from now on (as after a token refresh); null: no token can be had. */
	public static void setToken(String newToken) {
		token = newToken;
	}

	@Resetter
	public static void reset() {
		token = TOKEN;
	}

	@Implementation
	protected static synchronized FirebaseMessaging getInstance() {
		if (instance == null) {
			instance = allocate();
		}
		return instance;
	}

	@Implementation
	protected Task<String> getToken() {
		String current = token;
		return current != null ? Tasks.forResult(current) : Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
	}

	/** The real constructor wires up Firebase's components; the stand-in needs none of them. */
	private static FirebaseMessaging allocate() {
		try {
			Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			field.setAccessible(true);
			Object unsafe = field.get(null);
			FirebaseMessaging messaging = FirebaseMessaging.class.cast(unsafe.getClass()
					.getMethod("allocateInstance", Class.class).invoke(unsafe, FirebaseMessaging.class));
			// what Robolectric's instrumented constructor does first: attach this shadow to the instance
			Method attachShadow = FirebaseMessaging.class.getDeclaredMethod("$$robo$init");
			attachShadow.setAccessible(true);
			attachShadow.invoke(messaging);
			return messaging;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
