package de.weltalor.umd.tmpuib;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendStandIn;
import de.weltalor.umd.R;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.layer.app.start.StartActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiBFlowTmpTest {

	private static Intent waitNext(Activity a, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Intent n = shadowOf(a).getNextStartedActivity();
			if (n != null) return n;
			Thread.sleep(100);
		}
		return null;
	}

	private static String name(Intent i) { return i == null ? "nothing" : (i.getComponent() == null ? i.toString() : i.getComponent().getClassName()); }

	@Test
	public void flow() throws Exception {
		BackendStandIn backend = new BackendStandIn("100200:123456");
		try { backend.start(); } catch (java.net.BindException e) { System.out.println("UIB backend port busy"); }
		try {
			org.robolectric.shadows.ShadowLog.stream = System.out;
			Application app = RuntimeEnvironment.getApplication();
			Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
			Intent next = shadowOf(start).getNextStartedActivity();
			System.out.println("UIB start -> " + name(next));
			Activity welcome = Robolectric.buildActivity(Class.forName(name(next)).asSubclass(Activity.class), next).setup().get();
			welcome.findViewById(R.id.startRegistration).performClick();
			next = shadowOf(welcome).getNextStartedActivity();
			System.out.println("UIB welcome -> " + name(next) + " state=" + ServiceLocator.data.getActivationState());
			Intent regIntent = next;
			Activity reg = Robolectric.buildActivity(Class.forName(name(next)).asSubclass(Activity.class), next).setup().get();
			Intent gate = shadowOf(reg).getNextStartedActivity();
			System.out.println("UIB gate1 -> " + name(gate));
			Activity terms = Robolectric.buildActivity(Class.forName(name(gate)).asSubclass(Activity.class), gate).setup().get();
			ShadowLooper.idleMainLooper();
			terms.findViewById(R.id.accept_button).performClick();
			System.out.println("UIB use term accepted=" + ServiceLocator.data.isUseTermAccepted() + " finishing=" + terms.isFinishing());
			reg = Robolectric.buildActivity(Class.forName(name(regIntent)).asSubclass(Activity.class), regIntent).setup().get();
			gate = shadowOf(reg).getNextStartedActivity();
			System.out.println("UIB gate2 -> " + name(gate));
			terms = Robolectric.buildActivity(Class.forName(name(gate)).asSubclass(Activity.class), gate).setup().get();
			ShadowLooper.idleMainLooper();
			terms.findViewById(R.id.accept_button).performClick();
			System.out.println("UIB sec term accepted=" + ServiceLocator.data.isSecurityTermAccepted());
			reg = Robolectric.buildActivity(Class.forName(name(regIntent)).asSubclass(Activity.class), regIntent).setup().get();
			gate = shadowOf(reg).getNextStartedActivity();
			System.out.println("UIB gate3 -> " + name(gate));
			Activity perm = Robolectric.buildActivity(Class.forName(name(gate)).asSubclass(Activity.class), gate).setup().get();
			perm.findViewById(R.id.proceed_button).performClick();
			shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
			Robolectric.buildActivity(Class.forName(name(gate)).asSubclass(Activity.class), gate).setup().get()
					.findViewById(R.id.proceed_button).performClick();
			reg = Robolectric.buildActivity(Class.forName(name(regIntent)).asSubclass(Activity.class), regIntent).setup().get();
			gate = shadowOf(reg).getNextStartedActivity();
			System.out.println("UIB gate4 -> " + name(gate));
			((EditText) reg.findViewById(R.id.accountID)).setText("100200");
			((EditText) reg.findViewById(R.id.activationCode)).setText("123456");
			((EditText) reg.findViewById(R.id.mobileNumber)).setText("017012345678");
			reg.findViewById(R.id.process_registration_data).performClick();
			System.out.println("UIB number normalised=" + ((EditText) reg.findViewById(R.id.mobileNumber)).getText());
			next = waitNext(reg, 15000);
			System.out.println("UIB register -> " + name(next) + " state=" + ServiceLocator.data.getActivationState());
			android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("UIB dialog: " + (d == null ? "none" : shadowOf(d).getMessage()));
		} finally {
			backend.stop();
		}
	}
}
