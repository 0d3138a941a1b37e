package de.weltalor.umd.emergency;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.env.country.CountryIdentifier;
import de.weltalor.umd.layer.app.UMDApplication;
import de.weltalor.umd.testing.AppState;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Common start of the emergency tests: the app's process-wide singletons back at their start values (as in a
 * fresh process), a fully activated account, GPS on, and the app initialised (job 19) so that the location
 * guardian and the country detection run.
 */
abstract class EmergencyTestBase {

	static final String ACCOUNT = "100200";
	static final String PLATE = "B-AB 123";

	@Rule
	public final Backend backend = new Backend(ACCOUNT + ":123456");

	Application app;

	/** Threads alive before the test; emergency threads of other tests may still run. */
	private Set<Thread> threadsBefore;

	@Before
	public void freshProcessWithActivatedAccount() throws Exception {
		threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
		app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
		AppState.reset();
		Fixtures.activatedAccount(backend.standIn, ACCOUNT, PLATE);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		AppInitializer.getInstance().initialize(app);
		waitFor(() -> UMDApplication.Companion.isInitialized() && CountryIdentifier.getInstance().getBorderData() != null);
	}

	/** Events still running are cancelled while their backend is up, so nothing reaches the next test's. */
	@After
	public void endRunningEvents() throws Exception {
		EmergencyCallScheduler.getInstance().cleanUp(Long.MAX_VALUE);
		waitFor(() -> emergencyThreadsStarted() == 0);
	}

	/** Emergency call threads started by this test and still running. */
	long emergencyThreadsStarted() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> "EmergencyCallThread".equals(t.getName()) && !threadsBefore.contains(t)).count();
	}

	LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** A GPS fix as the phone reports it (the app's guardian listens once one of its screens resumed). */
	void gpsFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(8f);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(location);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Bounded wait for work on background threads, running the main looper in between. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(20000, condition);
	}

	static void waitFor(long millis, Callable<Boolean> condition) throws Exception {
		long until = System.currentTimeMillis() + millis;
		idle();
		boolean reached;
		while (!(reached = condition.call()) && System.currentTimeMillis() < until) {
			Thread.sleep(20);
			idle();
		}
		assertTrue("condition not reached in time", reached);
	}

	/** The next screen or dial intent started (from an activity or the application). */
	static Intent nextStarted(Context context) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf((Application) context.getApplicationContext()).getNextStartedActivity()) != null);
		return next[0];
	}
}
