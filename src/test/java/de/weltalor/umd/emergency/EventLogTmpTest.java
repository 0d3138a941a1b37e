package de.weltalor.umd.emergency;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import de.weltalor.umd.R;
import de.weltalor.umd.data.db.UmdDbAdapter;
import de.weltalor.umd.layer.app.ui.log.EventLogActivity;
import de.weltalor.umd.layer.app.ui.log.EventLogDetailActivity;
import de.weltalor.umd.layer.model.database.emergency.EventType;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;
import de.weltalor.umd.util.EventActivation;
import de.weltalor.umd.vo.EmergencyEventDataVO;
import de.weltalor.umd.vo.LocationDataVO;
import geocoder.GeocoderStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventLogTmpTest {
	@Rule public Backend backend = new Backend("100200:123456");

	@Test
	public void explore() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		GeocoderStandIn geo = new GeocoderStandIn("52.5163,13.3777=Pariser Platz 1, 10117 Berlin, Deutschland");
		geo.start();
		try {
			java.lang.reflect.Field instance = UmdDbAdapter.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
			Fixtures.activatedAccount(backend.standIn, "100200", "B-AB 123");
			LocationDataVO.LocationBuilder lb = new LocationDataVO.LocationBuilder();
			lb.setLatitude(52.5164); lb.setLongitude(13.3778); lb.setAccuracy(10f); lb.setLocationDate(1000L); lb.setProvider("gps");
			EmergencyEventDataVO.EmergencyEventBuilder b = new EmergencyEventDataVO.EmergencyEventBuilder();
			b.setEventActivation(EventActivation.MANUAL); b.setEventType(EventType.BREAKDOWN); b.setUserAccountId(1);
			b.setDescription("B-AB 123"); b.setEventDate(5000L); b.setEventList(Arrays.asList((LocationDataVO) lb.build()));
			UmdDbAdapter.getInstance(RuntimeEnvironment.getApplication()).getEmergencyEventAccess().save(b.build());
			Activity log = Robolectric.buildActivity(EventLogActivity.class).setup().get();
			RecyclerView list = log.findViewById(R.id.eventRecyclerListView);
			list.measure(0, 0); list.layout(0, 0, 1000, 2000);
			System.out.println("TMP rows=" + list.getAdapter().getItemCount() + " children=" + list.getChildCount());
			long until = System.currentTimeMillis() + 10000;
			String text = "";
			while (System.currentTimeMillis() < until) {
				shadowOf(Looper.getMainLooper()).idle();
				list.measure(0, 0); list.layout(0, 0, 1000, 2000);
				if (list.getChildCount() > 0) {
					text = ((TextView) list.getChildAt(0).findViewById(R.id.event_location)).getText().toString();
					if (text.contains("Pariser")) break;
				}
				Thread.sleep(100);
			}
			System.out.println("TMP text=" + text + " requests=" + geo.requests());
			list.getChildAt(0).findViewById(R.id.eventLogEntryLayout).performClick();
			Intent next = shadowOf(log).getNextStartedActivity();
			System.out.println("TMP next=" + next);
			Activity detail = Robolectric.buildActivity(EventLogDetailActivity.class, next).setup().get();
			System.out.println("TMP detail loc=" + ((TextView) detail.findViewById(R.id.event_location)).getText()
				+ " for=" + ((TextView) detail.findViewById(R.id.event_details_for)).getText()
				+ " act=" + ((TextView) detail.findViewById(R.id.event_activation)).getText());
		} finally {
			geo.stop();
		}
	}
}
