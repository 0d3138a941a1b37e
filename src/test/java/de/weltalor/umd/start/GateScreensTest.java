/*
 * Robolectric tests for the screens a user passes before using the app: the use and security
 * terms, the runtime-permission screen, the welcome screen, and leaving the app from them. Each
 * test builds a screen, takes the intent that screen started from its shadow and, where the flow
 * goes on, runs that intent through open() so the next screen starts as Android would start it.
 * What the screens store is checked through the process-wide data source. Work the screens post to
 * the main looper is run with idle() before it is asserted on.
 */
package de.weltalor.umd.start;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import de.weltalor.umd.R;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.layer.app.close.CloseActivity;
import de.weltalor.umd.layer.app.ui.information.InformationActivity;
import de.weltalor.umd.layer.app.ui.legal.AcceptSecurityTermActivity;
import de.weltalor.umd.layer.app.ui.legal.AcceptUseTermActivity;
import de.weltalor.umd.layer.app.ui.permission.PermissionActivity;
import de.weltalor.umd.layer.app.ui.registration.account.InitialRegisterAccountActivity;
import de.weltalor.umd.layer.app.ui.welcome.WelcomeActivity;
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState;
import de.weltalor.umd.repository.AppDataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 (terms), 5 (permissions), 6 (welcome) and 47 (close app). */
@RunWith(RobolectricTestRunner.class)
public class GateScreensTest {

	/**
	 * The permissions in the order the permission screen must request them; the request check
	 * compares lists, so order counts, and the grant result array is sized from this length.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

	/**
	 * The data source the screens read and write, so assertions see exactly what a screen stored.
	 */
	private static AppDataSource data() {
		return ServiceLocator.INSTANCE.getData();
	}

	private static void idle() {
		// Runs every task queued on the main looper, so posted work such as fragment transactions
		// has taken effect before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen the intent names, as Android would, and returns it. */
	private static Activity open(Intent intent) throws Exception {
		// Needs an explicit intent; a null component fails here, and a class that is not an
		// Activity fails in asSubclass.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives create, start, resume and visible, so the screen is fully shown before it
		// is returned.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	private static void assertClosesApp(Activity screen) throws Exception {
		Intent close = shadowOf(screen).getNextStartedActivity();
		assertEquals(CloseActivity.class.getName(), close.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		// Masking lets the intent carry other flags as well; only these three must all be set.
		assertEquals(flags, close.getFlags() & flags);
		// CloseActivity itself is started and must finish at once.
		assertTrue(open(close).isFinishing());
	}

	private static int fragmentLayout(FragmentActivity activity, int container) {
		// Each permission fragment keeps its layout resource under "layoutID" in its arguments,
		// which tells the granted variant from the not-granted one; no fragment or no arguments
		// fails the test.
		return activity.getSupportFragmentManager().findFragmentById(container).requireArguments().getInt("layoutID");
	}

	/**
	 * Starting registration must first open the use terms, then the security terms, then the
	 * permission screen, and each accept stores the term version from resources.
	 */
	@Test
	public void job4_termsScreensComeFirstAndAcceptingStoresTheirVersions() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ActivityController<InitialRegisterAccountActivity> register = Robolectric.buildActivity(InitialRegisterAccountActivity.class).setup();
		Activity useTerms = open(shadowOf(register.get()).getNextStartedActivity());
		assertTrue(useTerms instanceof AcceptUseTermActivity);
		Button accept = useTerms.findViewById(R.id.accept_button);
		assertTrue("enabled once the text is loaded", accept.isEnabled());
		accept.performClick();
		assertEquals(context.getResources().getInteger(R.integer.use_term_version), data().getUseTermVersionAccepted());
		assertTrue(useTerms.isFinishing());

		// The test expects the next missing gate to be started when the registration screen
		// resumes again after a pause.
		register.pause().resume();
		Activity securityTerms = open(shadowOf(register.get()).getNextStartedActivity());
		assertTrue(securityTerms instanceof AcceptSecurityTermActivity);
		securityTerms.findViewById(R.id.accept_button).performClick();
		assertEquals(context.getResources().getInteger(R.integer.security_term_version), data().getSecurityTermVersionAccepted());
		assertTrue(securityTerms.isFinishing());

		// both accepted: the next gate is the permission screen
		register.pause().resume();
		assertEquals(PermissionActivity.class.getName(), shadowOf(register.get()).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Both terms are marked accepted so the screen InformationActivity starts is expected to be
	 * the permission screen; the cast fails otherwise.
	 */
	@Test
	public void job5_permissionScreenRequestsThePermissionsAndProceedsOnceGranted() throws Exception {
		data().setUseTermVersionAccepted(1);
		data().setSecurityTermVersionAccepted(1);
		Activity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
		PermissionActivity screen = (PermissionActivity) open(shadowOf(information).getNextStartedActivity());
		// With nothing granted, both containers show their not-granted layouts and the button
		// offers the request.
		assertEquals(R.layout.location_permission_not_granted_fragment, fragmentLayout(screen, R.id.permission_location_container));
		assertEquals(R.layout.phone_permission_not_granted_fragment, fragmentLayout(screen, R.id.permission_telephone_container));
		Button proceed = screen.findViewById(R.id.proceed_button);
		assertEquals(screen.getString(R.string.permission_activity_request_permission), proceed.getText().toString());

		proceed.performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
		// The screen records in its own preferences file that it has asked once.
		assertTrue(screen.getSharedPreferences("de.weltalor.umd.PERMISSIONS", Context.MODE_PRIVATE).getBoolean("permissionsRequested", false));

		// Robolectric shows no system prompt, so the grant is made on the application's shadow and
		// the result is delivered by calling onRequestPermissionsResult with the recorded request
		// code.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		int[] granted = new int[PERMISSIONS.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		screen.onRequestPermissionsResult(request.requestCode, PERMISSIONS, granted);
		idle();
		// After the grant the location container switches to its granted layout, the button now
		// reads proceed, and clicking it finishes the screen.
		assertEquals(R.layout.location_permission_granted_fragment, fragmentLayout(screen, R.id.permission_location_container));
		assertEquals(screen.getString(R.string.permission_activity_proceed), proceed.getText().toString());
		proceed.performClick();
		assertTrue(screen.isFinishing());
	}

	/**
	 * Nothing is granted here: the first click asks the system, the second finds the permissions
	 * still denied and shows a dialog whose positive button opens the app's settings page and
	 * whose negative button closes the app.
	 */
	@Test
	public void job5_deniedAfterRequestOffersSettingsOrClosesAndBackClosesTheApp() throws Exception {
		PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
		Button proceed = screen.findViewById(R.id.proceed_button);
		proceed.performClick();
		assertNull("first click asks the system", ShadowAlertDialog.getLatestAlertDialog());
		proceed.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("denied after a request: no system prompt any more", dialog);
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		// The action of the system page with this app's details, with the app's package as a
		// package: URI.
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
		assertEquals("package:de.weltalor.umd", settings.getDataString());

		proceed.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertClosesApp(screen);

		// A fresh screen checks the back press apart from the dialog path.
		PermissionActivity again = Robolectric.buildActivity(PermissionActivity.class).setup().get();
		again.onBackPressed();
		assertClosesApp(again);
	}

	/**
	 * On a fresh install the welcome screen opens no terms screen; its start button stores
	 * REGISTER_ACCOUNT, opens registration and finishes.
	 */
	@Test
	public void job6_welcomeStartsRegistrationAndStoresTheState() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertNull("no terms gate before the welcome screen", shadowOf(welcome).getNextStartedActivity());
		welcome.findViewById(R.id.startRegistration).performClick();
		assertEquals(ActivationState.REGISTER_ACCOUNT, data().getActivationState());
		assertEquals(InitialRegisterAccountActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	/**
	 * Back on each terms screen without accepting must close the app, and afterwards neither term
	 * counts as accepted.
	 */
	@Test
	public void job47_closingATermsScreenClosesTheAppWithNothingAccepted() throws Exception {
		for (Class<? extends Activity> terms : Arrays.asList(AcceptUseTermActivity.class, AcceptSecurityTermActivity.class)) {
			Activity screen = Robolectric.buildActivity(terms).setup().get();
			idle();
			screen.onBackPressed();
			assertTrue(screen.isFinishing());
			assertClosesApp(screen);
		}
		assertFalse(data().isUseTermAccepted());
		assertFalse(data().isSecurityTermAccepted());
	}
}
