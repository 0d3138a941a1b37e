package de.weltalor.umd.env;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.env.country.CountryIdentifier;
import de.weltalor.umd.layer.app.UMDApplication;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.testing.AppState;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Common start for the phone-state tests: an activated account, a phone in a sound state (SIM ready in a
 * German network, Bluetooth and both location providers on, battery at 80 %), and the app's process-wide
 * singletons back at their start values, as in a fresh process.
 */
abstract class EnvTestBase {

	static final String ACCOUNT = "100200";

	@Rule
	public final Backend backend = new Backend(ACCOUNT + ":123456");

	Application app;

	@Before
	public void freshProcessAndSoundPhone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppState.reset();
		Fixtures.activatedAccount(backend.standIn, ACCOUNT, "B-AB 123");
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
		battery(80, 0);
		telephony().setSimState(TelephonyManager.SIM_STATE_READY);
		telephony().setNetworkCountryIso("de");
		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		telephony().setServiceState(inService);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
	}

	/** Leaves no watch threads or observers behind for the tests that follow. */
	@After
	public void endProcess() throws Exception {
		AppState.reset();
	}

	/** AppInitializer's start (job 19), waited for until its init thread and the state determination are done. */
	void initializeApp() throws Exception {
		AppInitializer.getInstance().initialize(app);
		// the app-update pair comes only from the state determination
		waitFor(() -> UMDApplication.Companion.isInitialized() && CountryIdentifier.getInstance().getBorderData() != null
				&& (has(EnvironmentStateEvent.APP_UPDATE_IS_NOT_REQUIRED) || has(EnvironmentStateEvent.APP_UPDATE_IS_REQUIRED)));
	}

	/** The sticky battery broadcast a phone always holds. */
	void battery(int level, int plugged) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	org.robolectric.shadows.ShadowTelephonyManager telephony() {
		return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
	}

	LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	Notification stateNotification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
	}

	static boolean has(EnvironmentStateEvent event) {
		return EnvironmentStateEvent.matches(EnvironmentStateMachine.getInstance().getOverallState(), event);
	}

	/** Bounded wait for work on background threads, running the main looper in between. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long until = System.currentTimeMillis() + 20000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.call() && System.currentTimeMillis() < until) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("condition not reached in time", condition.call());
	}
}
