/*
 * Feeds three simulated GPS fixes into an initialised app and checks what each one changes: the
 * overall state, the overview's title, the newest entry of the guardian's location history and the
 * country identifier's border distance and threshold. Setup comes from the shared base, so the
 * phone starts in a German network with GPS on. Each fix is built by fix(), which moves the
 * main-looper clock forward before stamping the fix. The steps depend on order: France first, then
 * a second French fix to get a border distance, then Germany.
 */
package de.weltalor.umd.env;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.env.country.CountryIdentifier;
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 26: GPS fixes become the location history, the national or international position and a border-aware watch. */
@RunWith(RobolectricTestRunner.class)
public class LocationCountryTest extends EnvTestBase {

	/**
	 * Builds a GPS fix with 10 accuracy, advances the main-looper clock by two minutes, stamps the
	 * fix from the clock, hands it to the shadow location manager and drains the main looper once.
	 */
	private void fix(double latitude, double longitude) throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10f);
		// the next fix two minutes later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		// The time stamps are read after idleFor, so they carry the clock as it stands once it has
		// moved forward.
		location.setTime(System.currentTimeMillis());
		// The fix wants nanoseconds while SystemClock gives milliseconds; for example 120000 ms
		// becomes 120000000000 ns.
		location.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()));
		shadowOf(locationManager()).simulateLocation(location);
		// The condition is true at once, so this call only runs its one main-looper idle, letting
		// the listeners that simulateLocation posted run before fix returns.
		waitFor(() -> true);
	}

	@Test
	public void foreignPositionTurnsInternationalWithBorderAwareWatch() throws Exception {
		initializeApp();
		// With a national position and GPS on, a reported sensor gives the ACTIVE state.
		EnvironmentStateMachine.getInstance().reportEvent(app, EnvironmentStateEvent.SENSOR_CONNECTED);
		assertEquals(EnvironmentStateType.ACTIVE, EnvironmentStateMachine.getCurrentState());
		AbstractLocationGuardian guardian = AppInitializer.getInstance().getEnvironment();
		// the overview's onResume asks the guardian for updates
		TextView title = Robolectric.buildActivity(OverviewActivity.class).setup().get().findViewById(R.id.system_activation_state_text);
		assertEquals(app.getString(R.string.system_active), title.getText().toString());

		fix(48.8566, 2.3522); // Paris
		// An international position with the sensor and GPS on gives MANUAL.
		waitFor(() -> has(EnvironmentStateEvent.INTERNATIONAL_POSITION));
		assertEquals(EnvironmentStateType.MANUAL, EnvironmentStateMachine.getCurrentState());
		assertEquals(app.getString(R.string.system_manual), title.getText().toString());
		assertEquals(48.8566, guardian.getLastLocations(1, false)[0].getLocation().getLatitude(), 1e-9);

		fix(48.9000, 2.4500); // 8 km further, still in France: the watch follows the distance to the border
		CountryIdentifier countries = CountryIdentifier.getInstance();
		// The last distance stays at zero until the identifier has measured one for this fix.
		waitFor(() -> countries.getLastDistance() > 0);
		assertTrue(countries.getLastDistance() > 2000);
		// The threshold is half the distance, rounded; a distance of 9001 gives Math.round(4500.5)
		// = 4501. The delta 0.0 means the match must be exact.
		assertEquals(Math.round(countries.getLastDistance() / 2d), countries.getDistanceThreshold(), 0.0);
		assertEquals(48.9, guardian.getLastLocations(1, false)[0].getLocation().getLatitude(), 1e-9);

		fix(52.5200, 13.4050); // Berlin
		waitFor(() -> has(EnvironmentStateEvent.NATIONAL_POSITION));
		// Back in the home country the threshold is a fixed 100, whatever the distance.
		assertEquals(100d, countries.getDistanceThreshold(), 0.0);
		assertEquals(EnvironmentStateType.ACTIVE, EnvironmentStateMachine.getCurrentState());
		assertEquals(app.getString(R.string.system_active), title.getText().toString());
		assertEquals(52.52, guardian.getLastLocations(1, false)[0].getLocation().getLatitude(), 1e-9);
	}
}
