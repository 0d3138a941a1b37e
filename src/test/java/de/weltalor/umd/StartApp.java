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

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendStandIn;
import de.weltalor.umd.layer.app.start.StartActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the README (not a test): does the host's part as Android's launcher would.
 * Robolectric creates the application class from the manifest (UMDApplication.onCreate), then StartActivity
 * is started by its launcher intent; the screen it opens is started too, printed, and drawn to
 * target/start-screen.png. The backend stand-in runs meanwhile. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendStandIn backend = new BackendStandIn(System.getProperty("standin.accounts", "100200:123456").split(","));
		backend.start();
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName("de.weltalor.umd", StartActivity.class.getName());
			Activity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
			Intent next = shadowOf(start).getNextStartedActivity();
			System.out.println("StartActivity opened: " + (next == null ? "nothing" : next.getComponent().getClassName()));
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
