package de.weltalor.umd.emergency;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import de.weltalor.umd.R;
import de.weltalor.umd.data.db.UmdDbAdapter;
import de.weltalor.umd.layer.app.ui.log.EventLogActivity;
import de.weltalor.umd.layer.app.ui.log.EventLogDetailActivity;
import de.weltalor.umd.layer.model.database.emergency.EventType;
import de.weltalor.umd.util.EventActivation;
import de.weltalor.umd.vo.EmergencyEventDataVO;
import de.weltalor.umd.vo.LocationDataVO;

import geocoder.GeocoderStandIn;
import google.ShadowMapView;
import google.ShadowSupportMapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 41: the event log lists the stored events with the addresses of their positions and opens their detail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMapView.class, ShadowSupportMapFragment.class})
public class EventLogJobTest extends EmergencyTestBase {

	private static final String BERLIN = "Pariser Platz 1, 10117 Berlin, Deutschland";
	private static final String MUNICH = "Marienplatz 1, 80331 München, Deutschland";

	private final GeocoderStandIn geocoder = new GeocoderStandIn("52.5163,13.3777=" + BERLIN, "48.1374,11.5755=" + MUNICH);

	@Rule
	public final ExternalResource geocoderRunning = new ExternalResource() {
		@Override
		protected void before() throws Exception {
			geocoder.start();
		}

		@Override
		protected void after() {
			geocoder.stop();
		}
	};

	// Saves one event with a single GPS position dated 500 ms before the event, under user account
	// id 1, with the plate as its description.
	private void store(EventType type, EventActivation activation, long date, double latitude, double longitude) throws Exception {
		LocationDataVO.LocationBuilder location = new LocationDataVO.LocationBuilder();
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(12f);
		location.setLocationDate(date - 500);
		location.setProvider("gps");
		EmergencyEventDataVO.EmergencyEventBuilder event = new EmergencyEventDataVO.EmergencyEventBuilder();
		event.setEventActivation(activation);
		event.setEventType(type);
		event.setUserAccountId(1);
		event.setDescription(PLATE);
		event.setEventDate(date);
		event.setEventList(Collections.singletonList((LocationDataVO) location.build()));
		UmdDbAdapter.getInstance(app).getEmergencyEventAccess().save(event.build());
	}

	// Measures and lays out the list at 1080 by 1920 on every call so that its rows are attached
	// and bound before their location text is read.
	private static String rowText(RecyclerView list, int row) {
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return ((TextView) list.getChildAt(row).findViewById(R.id.event_location)).getText().toString();
	}

	@Test
	public void eventLogListsEventsWithAddressesAndOpensDetail() throws Exception {
		// The breakdown event is 100 s newer and is expected in row 0, so the log lists the newest
		// event first.
		store(EventType.EMERGENCY, EventActivation.MANUAL, 1_700_000_000_000L, 52.5164, 13.3778);
		store(EventType.BREAKDOWN, EventActivation.AUTOMATIC, 1_700_000_100_000L, 48.1375, 11.5756);

		// memory is collected while the (slow) address lookups are in flight; the addresses still reach the rows
		geocoder.delayAnswers(1500);
		EventLogActivity log = Robolectric.buildActivity(EventLogActivity.class).setup().get();
		RecyclerView list = log.findViewById(R.id.eventRecyclerListView);
		assertEquals(2, list.getAdapter().getItemCount());
		String format = app.getString(R.string.event_location);
		rowText(list, 0);
		System.gc();
		waitFor(() -> rowText(list, 0).equals(String.format(format, MUNICH)) && rowText(list, 1).equals(String.format(format, BERLIN)));
		assertTrue(geocoder.requests().contains("52.516400,13.377800"));

		// Row 0 is the automatic breakdown event. Its detail screen shows the unformatted address,
		// a marker at the stored position and the automatic activation text.
		list.getChildAt(0).findViewById(R.id.eventLogEntryLayout).performClick();
		Intent detailIntent = shadowOf(log).getNextStartedActivity();
		assertEquals(EventLogDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		EventLogDetailActivity detail = Robolectric.buildActivity(EventLogDetailActivity.class, detailIntent).setup().get();
		assertEquals(MUNICH, ((TextView) detail.findViewById(R.id.event_location)).getText().toString());
		// its map holds the marker at the event's position
		idle();
		MarkerOptions marker = (MarkerOptions) ShadowMapView.lastMap().shapes("addMarker").get(0).options[0];
		assertEquals(48.1375, marker.getPosition().latitude, 1e-6);
		assertEquals(11.5756, marker.getPosition().longitude, 1e-6);
		assertTrue(((TextView) detail.findViewById(R.id.event_details_for)).getText().toString().contains(PLATE));
		assertEquals(app.getString(R.string.event_details_automatic_activation),
				((TextView) detail.findViewById(R.id.event_activation)).getText().toString());
	}

	/** Job 41: an event stored while the log still reads the rows of its query leaves that read whole. */
	@Test
	public void eventStoredWhileTheLogReadsLeavesTheReadWhole() throws Exception {
		store(EventType.EMERGENCY, EventActivation.MANUAL, 1_700_000_000_000L, 52.5164, 13.3778);
		// The cursor is opened while only one event is stored. Reading it after the second save
		// must still yield exactly one event, and the finally block closes it even when the
		// assertion fails.
		Cursor rows = UmdDbAdapter.getInstance(app).getEmergencyDataAccess().queryAll();
		store(EventType.BREAKDOWN, EventActivation.AUTOMATIC, 1_700_000_100_000L, 48.1375, 11.5756);
		try {
			assertEquals(1, EmergencyEventDataVO.fromCursor(rows).size());
		} finally {
			rows.close();
		}
	}
}
