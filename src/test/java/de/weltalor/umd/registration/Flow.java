package de.weltalor.umd.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Small steps of the registration screens, as a user and the phone take them. */
final class Flow {

	private static final long WAIT_MILLIS = 20_000;

	private Flow() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static TelephonyManager telephony() {
		return (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The phone has a ready SIM and a telephone network, as the app's SIM and network checks report it to its state
	 * machine (which is process-wide: an earlier test may have left other states there).
	 */
	static void phoneReady() {
		EnvironmentStateMachine.getInstance().reportEvents(app(), EnvironmentStateEvent.SIM_VALID,
				EnvironmentStateEvent.TELEPHONE_NETWORK_AVAILABLE);
	}

	/** Opens the screen an intent names, as Android would start it. */
	static Activity open(Intent intent) throws ClassNotFoundException {
		assertNotNull("no screen was started", intent);
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	static String text(Activity screen, int field) {
		return ((EditText) screen.findViewById(field)).getText().toString();
	}

	/** Runs the main looper until the condition holds (answers of the backend arrive there), at most 20 s. */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + WAIT_MILLIS * 1_000_000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.nanoTime() < end);
			Thread.sleep(20);
		}
	}

	/** The next screen the given screen (or, with null, anything in the app) started, waiting for it. */
	static Intent nextScreen(Activity from) throws InterruptedException {
		Intent[] next = new Intent[1];
		await("the next screen", () -> (next[0] = from == null ? shadowOf(app()).getNextStartedActivity()
				: shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	static String screenName(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/** The message of the dialog shown last. */
	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
