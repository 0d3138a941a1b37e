package de.weltalor.umd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendStandIn;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.layer.app.start.StartActivity;
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState;
import de.weltalor.umd.testing.Fixtures;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the README (not a test): does the host's part as Android's launcher would.
 * Robolectric creates the application class from the manifest (UMDApplication.onCreate), then StartActivity
 * is started by its launcher intent; the screen it opens is started too, printed, and drawn to
 * target/start-screen.png. The backend stand-in runs meanwhile. Run: mvn -B test -Dtest=StartApp
 * With -Dstart.state=NAME (an ActivationState) the app starts as after an earlier run that left that state: the
 * first stand-in account is stored as activated (terms, permissions, account) and the state is stored, both
 * through the app's data layer, before the launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String[] accounts = System.getProperty("standin.accounts", "100200:123456").split(",");
		BackendStandIn backend = new BackendStandIn(accounts);
		backend.start();
		try {
			String state = System.getProperty("start.state", "");
			if (!state.isEmpty()) {
				String[] account = accounts[0].split(":");
				Fixtures.activatedAccount(backend, account[0], account.length > 2 ? account[2] : "B-UM100");
				ServiceLocator.INSTANCE.getData().setActivationState(ActivationState.valueOf(state));
				System.out.println("stored activation state: " + state);
			}
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName("de.weltalor.umd", StartActivity.class.getName());
			Activity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
			Intent next = shadowOf(start).getNextStartedActivity();
			System.out.println("StartActivity opened: " + (next == null ? "nothing" : next.getComponent().getClassName())
					+ ", last toast: " + ShadowToast.getTextOfLatestToast());
			if (next == null) {
				return;
			}
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			Intent inFront = shadowOf(screen).getNextStartedActivity();
			if (inFront != null) {
				// AbstractActivity puts the terms and permission screens in front of the screen
				System.out.println("in front of it: " + inFront.getComponent().getClassName());
				screen = Robolectric.buildActivity(Class.forName(inFront.getComponent().getClassName()).asSubclass(Activity.class), inFront)
						.setup().get();
			}
			View root = screen.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 1080, 1920);
			Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File picture = new File("target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(picture)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen shown: " + screen.getClass().getName() + ", picture: " + picture.getAbsolutePath());
		} finally {
			backend.stop();
		}
	}
}
