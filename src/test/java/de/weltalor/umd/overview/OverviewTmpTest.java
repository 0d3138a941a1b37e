package de.weltalor.umd.overview;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import de.weltalor.umd.R;
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity;
import de.weltalor.umd.layer.app.ui.guests.GuestManagementActivity;
import de.weltalor.umd.layer.app.ui.guests.registration.CreateGuestAccountActivity;
import de.weltalor.umd.layer.app.ui.settings.SettingsActivity;
import de.weltalor.umd.layer.app.ui.information.*;
import de.weltalor.umd.layer.app.ui.debug.DebugCountryDetectionActivity;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverviewTmpTest {
	@Rule public Backend backend = new Backend("100200:123456");

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static void dump(View v, String ind) {
		String id = "";
		try { if (v.getId() != View.NO_ID) id = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) {}
		System.out.println("T4V " + ind + v.getClass().getSimpleName() + " " + id + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + " en=" + v.isEnabled() + " vis=" + v.getVisibility());
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), ind + " ");
		}
	}

	@Test
	public void open() throws Exception {
		ShadowLog.stream = System.out;
		Account acc = Fixtures.activatedAccount(backend.standIn, "100200", "B-AB 123");
		Activity a = Robolectric.buildActivity(OverviewActivity.class).setup().get();
		idle();
		System.out.println("T4 next=" + shadowOf(a).getNextStartedActivity());
		dump(a.getWindow().getDecorView(), "");
		try {
			Activity g = Robolectric.buildActivity(GuestManagementActivity.class).setup().get(); idle();
			dump(g.getWindow().getDecorView(), "G ");
		} catch (Throwable t) { t.printStackTrace(System.out); }
		try {
			Activity c = Robolectric.buildActivity(CreateGuestAccountActivity.class, new Intent().putExtra("accountSID", acc.getSid())).setup().get(); idle();
			((EditText) c.findViewById(R.id.guest_user_alias)).setText("Anna");
			c.findViewById(R.id.register_guest_user).performClick();
			for (int i = 0; i < 100; i++) { idle(); Thread.sleep(50); Intent n = shadowOf(c).getNextStartedActivity(); if (n != null) { System.out.println("T4 create next=" + n + " " + n.getExtras()); break; } }
		} catch (Throwable t) { t.printStackTrace(System.out); }
		try {
			Activity s = Robolectric.buildActivity(SettingsActivity.class).setup().get(); idle();
			dump(s.getWindow().getDecorView(), "S ");
			s.findViewById(R.id.send_logs).performClick();
			System.out.println("T4 settings next=" + shadowOf(s).getNextStartedActivity());
		} catch (Throwable t) { t.printStackTrace(System.out); }
		for (Class<? extends Activity> k : java.util.Arrays.asList(InformationActivity.class, AppHelpActivity.class, ImpressumActivity.class, OpenSourceLicensesActivity.class, ViewUseTermActivity.class, ViewSecurityTermActivity.class, BehaviorDuringEmergencyActivity.class, DebugCountryDetectionActivity.class)) {
			try {
				Activity s = Robolectric.buildActivity(k).setup().get(); idle();
				System.out.println("T4 opened " + k.getSimpleName());
			} catch (Throwable t) { System.out.println("T4 FAIL " + k.getSimpleName()); t.printStackTrace(System.out); }
		}
	}
}
