package de.weltalor.umd.emergency;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.layer.app.UMDApplication;
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmergencyTmpTest {
	@Rule public Backend backend = new Backend("100200:123456");

	@Test
	public void explore() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("TMP app=" + app.getClass());
		Fixtures.activatedAccount(backend.standIn, "100200", "B-AB 123");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppInitializer.getInstance().initialize(app);
		long until = System.currentTimeMillis() + 15000;
		while (!UMDApplication.Companion.isInitialized() && System.currentTimeMillis() < until) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("TMP init=" + UMDApplication.Companion.isInitialized() + " env=" + AppInitializer.getInstance().getEnvironment());
		OverviewActivity a = Robolectric.buildActivity(OverviewActivity.class).setup().get();
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(52.52); loc.setLongitude(13.405); loc.setAccuracy(8f); loc.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("TMP state=" + EnvironmentStateMachine.getCurrentState());
		a.findViewById(R.id.emergency_call).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		System.out.println("TMP next=" + next + " extras=" + (next == null ? null : next.getExtras()));
		until = System.currentTimeMillis() + 15000;
		while (backend.standIn.emergencyEvents().isEmpty() && System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
		System.out.println("TMP events=" + backend.standIn.emergencyEvents());
	}
}
