package de.weltalor.umd.activity.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.weltalor.umd.env.platform.AudioControl;
import de.weltalor.umd.env.platform.TelephonyControl;
import de.weltalor.umd.ssl.SslContextSocketFactory;
import de.weltalor.umd.util.Logger;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class AndroidHelper {

	private static final Uri partnerUri = Uri.parse("content://com.google.settings/partner");

	/**
	 * Shows the activity on top of the keyguard and creates a wakelock that
	 * wakes up the screen.
	 * 
	 * @param activity
	 *            the activity that manages the lifecycle of the wakelock.
	 * @return the created wakelock object if any, <code>null</code> otherwise.
	 */
	public static final WakeLock acquireKeyguardWakeLock(final Activity activity) {
		WakeLock wakeLock = null;
		try {
			if (activity != null) {
				final Window activityWindow = activity.getWindow();
				activityWindow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				final PowerManager powerManager = (PowerManager) activity.getApplicationContext().getSystemService(
						Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, "Keyguard disabled emergency wakelock");
			}
		} catch (final Exception e) {
			Logger.errorWithThrowable("AndroidVersionHelper", e.getMessage(), e);
		}
		return wakeLock;
	}

	/**
	 * @return the Android platform version description.
	 */
	public static final String getAndroidVersion() {
		return String.format("Android %s", VERSION.RELEASE);
	}

	/**
	 * Below API 11 the given params are not used: the scheme is registered on a default client's
	 * connection manager and that client's parameters are reused. Registering replaces any scheme
	 * with the same name.
	 */
	public static final HttpClient createHttpClient(HttpParams params, Scheme sslScheme) {
		HttpClient httpClient = null;
		if (VERSION.SDK_INT < 11) {
			// register the scheme on a default client's connection manager and reuse its parameters
			final HttpClient dummyClient = new DefaultHttpClient();
			final ClientConnectionManager manipulator = dummyClient.getConnectionManager();
			manipulator.getSchemeRegistry().register(sslScheme);
			httpClient = new DefaultHttpClient(manipulator, dummyClient.getParams());
		} else {
			httpClient = new DefaultHttpClient(params);
			final ClientConnectionManager manipulator = httpClient.getConnectionManager();
			manipulator.getSchemeRegistry().register(sslScheme);
		}
		return httpClient;
	}

	/**
	 * Passing null key and trust managers to init makes the context use the platform defaults.
	 * Returns null if the context cannot be created or initialised.
	 */
	public static final SSLSocketFactory createTlsSocketFactory(Context context) {
		SslContextSocketFactory socketFactory = null;
		try {
			final SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());
			socketFactory = new SslContextSocketFactory(sslContext);

		} catch (final Exception e) {
			Logger.errorWithThrowable("AndroidVersionHelper", e.getMessage(), e);
		}
		return socketFactory;
	}

	/**
	 * Posting to the view's queue runs the change on the thread that owns the view, so this may be
	 * called from any thread. A resource id of 0 leaves that side without a drawable, and failures
	 * are dropped.
	 */
	public static final void setDrawablesWithBounds(final TextView textView, final int leftDrawable, final int topDrawable, final int rightDrawable, final int bottomDrawable) {
		if (textView != null) {
			textView.post(new Runnable() {
				public void run() {
					try {
						final TextView view = textView;
						view.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
					} catch (final Exception e) {
						// ignore
					}
				}
			});
		}
	}

	/**
	 * Checks whether Google Play services are available and shows the error
	 * dialog if the problem can be resolved by the user.
	 * 
	 * @param context
	 *            the application context.
	 * @param activity
	 *            the activity used to show the error dialog.
	 * @return <code>true</code> if Google Play services are available.
	 */
	public static boolean ensurePlayServicesAvailable(final Context context, final Activity activity) {
		boolean playServicesAvailable = false;
		if (context != null) {
			try {
				final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
				playServicesAvailable = resultCode == ConnectionResult.SUCCESS;
				// The dialog is only shown for an activity that is still running, because a window
				// cannot be attached to one that is finishing. The result is still false when the
				// dialog is shown.
				if (!playServicesAvailable && activity != null && !activity.isFinishing()) {
					if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
						final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 0);
						errorDialog.show();
					}
				}
			} catch (final Exception e) {
				Logger.errorWithThrowable("AndroidVersionHelper", e.getMessage(), e);
			}
		}
		return playServicesAvailable;
	}

	/**
	 * Returns <code>true</code> when either data connection or wifi is enabled.
	 * 
	 * @param context
	 *            the application context.
	 * @param fallbackState
	 *            the state being used as fallback.
	 * @return either <code>true</code> if wifi or mobile data is enabled or
	 *         <code>false</code> if both are disabled.
	 */
	public static final boolean isWifiOrMobileDataEnabled(final Context context, final boolean fallbackState) {
		boolean enabled = fallbackState;
		if (context != null) {
			// The mobile data lookup is skipped once wifi reports enabled. Each check falls back
			// to fallbackState on its own when it fails.
			enabled = isWifiEnabled(context, fallbackState) || isMobileDataEnabled(context, fallbackState);
		}
		return enabled;
	}

	/**
	 * Passes the listener to the audio control to abandon the audio focus.
	 * 
	 * @param audioControl
	 *            the audio control.
	 * @param focusChangeListener
	 *            the listener.
	 * @return <code>true</code> when the call succeeded and
	 *         <code>false</code> otherwise.
	 */
	public static boolean registerAudioFocusListener(final AudioControl audioControl, final OnAudioFocusChangeListener focusChangeListener) {
		boolean success = false;
		if (audioControl != null && focusChangeListener != null) {
			try {
				audioControl.abandonAudioFocus(focusChangeListener);
				success = true;
			} catch (final Exception e) {
				Logger.info("AndroidVersionHelper", e.getMessage());
			}
		}
		return success;
	}

	/**
	 * Checks whether the telephony control reports any cell information.
	 * 
	 * @param provider
	 *            the telephony control provider.
	 * @return <code>true</code> if cell information is available.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2 /* API level 18 */)
	public static boolean hasCellSignalInfo(final TelephonyControl provider) {
		try {
			// getAllCellInfo exists only from API 18. On older devices, a null or empty list, or
			// an exception, the result is false.
			if (provider != null && VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				final List allCellInfo = provider.getAllCellInfo();
				if (allCellInfo != null && allCellInfo.size() > 0) {
					return true;
				}
			}
		} catch (final Exception e) {
			Logger.warnWithThrowable("AndroidVersionHelper", "Unable to obtain cell signal information", e);
		}
		return false;
	}

	/**
	 * Creates a TLS socket factory that uses a browser compatible host name verifier.
	 * 
	 * @param context
	 *            the application context.
	 * @return the SSL Socket Factory.
	 */
	public static final SSLSocketFactory createLenientSocketFactory(Context context) {
		final SSLSocketFactory sslSocketFactory = createTlsSocketFactory(context);
		if (sslSocketFactory != null) {
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		}
		return sslSocketFactory;
	}

	/**
	 * Clears the keyguard window flags set by
	 * {@link #acquireKeyguardWakeLock(Activity)}.
	 * 
	 * @param activity
	 *            the activity whose window flags are cleared.
	 */
	public static final void releaseKeyguardFlags(Activity activity) {
		try {
			if (activity != null) {
				final Window activityWindow = activity.getWindow();
				activityWindow.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			}
		} catch (final Exception e) {
			Logger.errorWithThrowable("AndroidVersionHelper", e.getMessage(), e);
		}
	}

	/**
	 * Returns fallbackState for a null context and for any failure, including a missing method or
	 * a null result from the reflective call.
	 */
	public static final boolean isMobileDataEnabled(final Context context, final boolean fallbackState) {
		boolean mobileDataEnabled = fallbackState;
		try {
			if (context != null) {
				// the getter is not public, so it is called via reflection
				final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				final Class<?> manipulator = Class.forName(manager.getClass().getName());
				final Method dataState = manipulator.getDeclaredMethod("getMobileDataEnabled");
				dataState.setAccessible(true);
				mobileDataEnabled = (Boolean) dataState.invoke(manager);
			}
		} catch (final Exception e) {
			// ignore
		}
		return mobileDataEnabled;
	}

	@SuppressWarnings("deprecation")
	public static boolean isAudioFocusGained(final AudioControl audioControl, final OnAudioFocusChangeListener focusChangeListener) {
		boolean success = false;
		try {
			if (audioControl != null && focusChangeListener != null) {
				int requestStatus = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
				// AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE exists only from KitKat. When it is
				// unavailable or refused, a plain AUDIOFOCUS_GAIN request is made as a second
				// attempt.
				if (VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					requestStatus = audioControl.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
				}
				if (requestStatus == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
					requestStatus = audioControl.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				}
				success = requestStatus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			}
		} catch (final Exception e) {
			Logger.info("AndroidVersionHelper", e.getMessage());
		}
		return success;
	}

	/**
	 * Reads the 'Use My Location' setting from the Google Settings database.
	 * 
	 * @param context
	 *            the application context.
	 * @return 0, if 'Use My Location' in Location Settings is disabled, 1, if
	 *         it is enabled. If not set, 2 is returned.
	 */
	private static int getUseLocationForServices(Context context) {
		final ContentResolver contentResolver = context.getContentResolver();
		String value = null;
		Cursor c = null;
		try {
			c = contentResolver.query(partnerUri, new String[] { "value" }, "name=?",
					new String[] { "use_location_for_services" }, null);
			if (c != null && c.moveToNext()) {
				value = c.getString(0);
			}
		} catch (final RuntimeException e) {
			Logger.warnWithThrowable("AndroidVersionHelper", "Failed to get 'Use My Location' setting", e);
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (final Exception e) {
					Logger.debug("AndroidVersionHelper", "Failed to close cursor");
				}
			}
		}
		if (value == null) {
			return 2;
		}
		int result = 2;
		try {
			result = Integer.parseInt(value);
		} catch (final NumberFormatException e) {
			// ignore
		}
		return result;
	}

	/**
	 * Returns true, if wifi enabled
	 * 
	 * @param context
	 *            the application context.
	 * @param fallbackState
	 *            the state being used as fallback.
	 * @return <code>true</code> if Wifi is enabled and <code>false</code> if it
	 *         is disabled.
	 */
	public final static boolean isWifiEnabled(final Context context, final boolean fallbackState) {
		boolean enabled = fallbackState;
		if (context != null) {
			try {
				final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				enabled = manager.isWifiEnabled();
			} catch (final Exception e) {
				Logger.debug("AndroidVersionHelper", e.getMessage());
			}
		}
		return enabled;
	}

	/**
	 * Identifies whether or not Airplane mode is enabled on the device.
	 * 
	 * @param context
	 *            the application context.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static final boolean isAirplaneModeOn(final Context context) {
		boolean airplaneModeEnabled = false;
		if (context != null) {
			try {
				// The airplane mode setting is read from Settings.System before API 17 and from
				// Settings.Global from API 17 on. A missing entry counts as 0, which means off.
				if (VERSION.SDK_INT < 17) {
					airplaneModeEnabled = Settings.System.getInt(context.getContentResolver(),
							Settings.System.AIRPLANE_MODE_ON, 0) != 0;
				} else {
					airplaneModeEnabled = Settings.Global.getInt(context.getContentResolver(),
							Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
				}
			} catch (final Exception e) {
				Logger.warnWithThrowable("AndroidVersionHelper", e.getMessage(), e);
			}
		}
		return airplaneModeEnabled;
	}

	/**
	 * Reads the Google 'Use My Location' setting.
	 * 
	 * @param context
	 *            the application context.
	 * @return whether the setting is enabled, or <code>null</code> if the
	 *         Google location settings activity is not available.
	 */
	public static Boolean getGoogleLocationSetting(final Context context) {
		Boolean result = Boolean.FALSE;
		if (context != null) {
			try {
				final boolean hasSpecialServicesKey = hasGoogleLocationSettingsActivity(context);
				if (hasSpecialServicesKey) {
					final int useLocationForServices = getUseLocationForServices(context);
					if (useLocationForServices == 1) {
						result = Boolean.TRUE;
					} else {
						result = Boolean.FALSE;
					}
				} else {
					result = null;
				}
			} catch (Exception e) {
				Logger.info("AndroidVersionHelper", e.getMessage());
			}
		}
		return result;
	}


	private static boolean hasGoogleLocationSettingsActivity(Context context) {
		final Intent intent = new Intent("com.google.android.gsf.GOOGLE_APPS_LOCATION_SETTINGS");
		final PackageManager packageManager = context.getPackageManager();
		final boolean hasAction = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
		return hasAction;
	}

	/**
	 * @param context
	 *            the application context.
	 * @return <code>true</code> if there is an active network that is
	 *         connected or connecting.
	 */
	public static final boolean isNetworkConnected(Context context) {
		boolean connected = false;
		if (context != null) {
			final ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// A network that is still connecting counts as connected.
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				connected = true;
			}
		}
		return connected;
	}

}
