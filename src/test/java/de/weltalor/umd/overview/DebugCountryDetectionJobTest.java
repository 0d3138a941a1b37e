package de.weltalor.umd.overview;

import android.app.Application;
import android.location.Location;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.weltalor.umd.R;
import de.weltalor.umd.env.country.CountryIdentifier;
import de.weltalor.umd.layer.app.ui.debug.DebugCountryDetectionActivity;
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity;
import de.weltalor.umd.testing.AppState;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;
import google.ShadowFusedLocation;
import google.ShadowMapView;

import static de.weltalor.umd.overview.Screens.drawerRow;
import static de.weltalor.umd.overview.Screens.idle;
import static de.weltalor.umd.overview.Screens.waitFor;
import static org.junit.Assert.*;

/**
 * Job 43: the debug country-detection screen draws the border data on the map and shows the live
 * country values for each fix (Maps and fused location are the stand-ins of stubs/google).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMapView.class, ShadowFusedLocation.class, ShadowFusedLocation.Builder.class})
public class DebugCountryDetectionJobTest {

	@Rule
	public Backend backend = new Backend("100200:123456");

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		Fixtures.activatedAccount(backend.standIn, "100200", "B-AB 123");
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location("fused");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(20f);
		return location;
	}

	@Test
	public void debugScreenDrawsBordersAndShowsLiveCountryValues() throws Exception {
		// the drawer offers the screen only as R.bool.debug_location_screen says (false in this build)
		OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
		assertFalse(overview.getResources().getBoolean(R.bool.debug_location_screen));
		assertNull(drawerRow(overview, R.string.debug_name));

		// as AppInitializer does at start: supported countries and their border data
		CountryIdentifier countries = CountryIdentifier.getInstance();
		countries.initSupportedCountries(app);
		waitFor(() -> countries.getBorderData() != null);

		DebugCountryDetectionActivity debug = Robolectric.buildActivity(DebugCountryDetectionActivity.class).setup().get();
		idle();
		ShadowMapView.Recorded map = ShadowMapView.lastMap();
		assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_TERRAIN, map.last("setMapType")[0]);
		assertTrue(map.shapes("addPolygon").size() >= countries.getBorderData().size());
		assertEquals(1, ShadowFusedLocation.listeners().size());
		assertEquals(0L, ShadowFusedLocation.lastRequest().getInterval());

		// a fix in Berlin: the app's location guardian hands it to the country identifier, the screen gets it too
		countries.onLocationChanged(app, 13.40, 52.52, 20);
		ShadowFusedLocation.deliver(fix(52.52, 13.40));
		idle();
		assertEquals("NATIONAL", ((TextView) debug.findViewById(R.id.debug_country_state_value)).getText().toString());
		assertEquals("Supported", ((TextView) debug.findViewById(R.id.debug_country_supported_value)).getText().toString());
		assertEquals(String.valueOf(countries.state.countryCode), ((TextView) debug.findViewById(R.id.debug_gps_country_code_value)).getText().toString());
		assertEquals("Enabled", ((TextView) debug.findViewById(R.id.debug_accident_button_state_value)).getText().toString());
		assertEquals(2, map.shapes("addMarker").size());
		assertEquals(1, map.shapes("addCircle").size());
	}
}
