package de.weltalor.umd.overview;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import de.weltalor.umd.layer.app.ui.overview.OverviewActivity;

import static org.robolectric.Shadows.shadowOf;

/** Small helpers shared by the tests of this folder: looper, bounded waits, drawer rows. */
final class Screens {

	private Screens() {
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (at most 20 s; background answers arrive meanwhile). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long until = System.currentTimeMillis() + 20000;
		idle();
		while (!condition.call() && System.currentTimeMillis() < until) {
			Thread.sleep(20);
			idle();
		}
	}

	/** Waits for the next screen the activity starts. */
	static Intent nextStarted(Activity activity) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The view showing exactly this text under root, or null. */
	static TextView findText(View root, CharSequence text) {
		if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The drawer row (the clickable item view) whose title is the given string, or null if the drawer has none. */
	static View drawerRow(Activity activity, int titleRes) {
		TextView title = findText(activity.getWindow().getDecorView(), activity.getString(titleRes));
		if (title == null) {
			return null;
		}
		View row = title;
		while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)
				&& !(row.getParent() instanceof android.widget.LinearLayout && ((View) row.getParent()).getId() == de.weltalor.umd.R.id.material_drawer_sticky_footer)) {
			row = (View) row.getParent();
		}
		return row;
	}

	/** Opens the overview, taps the drawer entry and opens the screen it starts. */
	static <T extends Activity> T openFromDrawer(int titleRes, Class<T> screen) throws Exception {
		Activity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
		drawerRow(overview, titleRes).performClick();
		return Robolectric.buildActivity(screen, nextStarted(overview)).setup().get();
	}
}
