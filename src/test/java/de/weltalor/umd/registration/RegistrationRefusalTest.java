/*
 * Checks under Robolectric that the registration and plate screens turn down an empty field, a
 * wrong activation code, a missing push token and a plate the backend already holds. Each refusal
 * shows its text and leaves the backend account, the local database and the activation state as
 * they were. Field errors are read from the TextInputLayouts through error(). Backend refusals
 * come from the latest alert dialog through Flow.dialogMessage and are waited for with await.
 * After each refusal the button must stay enabled and no screen may have been started.
 */
package de.weltalor.umd.registration;

import android.app.Activity;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStandIn;
import de.weltalor.umd.R;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.layer.app.ui.registration.account.InitialRegisterAccountActivity;
import de.weltalor.umd.layer.app.ui.registration.licensePlate.RegisterLicensePlateActivity;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState;
import de.weltalor.umd.repository.AppDataSource;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;
import push.ShadowFirebaseMessaging;

import static de.weltalor.umd.registration.Flow.app;
import static de.weltalor.umd.registration.Flow.await;
import static de.weltalor.umd.registration.Flow.dialogMessage;
import static de.weltalor.umd.registration.Flow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the registration and plate screens refuse, with the code's own messages, storing nothing. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRefusalTest {

	/**
	 * Two accounts: the second already holds plate B-AB123, so that plate is taken when the first
	 * account sends it.
	 */
	@Rule
	public final Backend backend = new Backend("AB12CD:XY99", "OTHER1:ZZ11:B-AB123");

	@Test
	public void emptyFieldWrongActivationCodeAndNoPushTokenChangeNothing() throws Exception {
		Fixtures.termsAndPermissions();
		AppDataSource data = ServiceLocator.data;
		// Taken before any click, so the end can show that no refusal changed it.
		ActivationState stateBefore = data.getActivationState();
		Activity screen = Robolectric.buildActivity(InitialRegisterAccountActivity.class).setup().get();
		type(screen, R.id.accountID, "AB12CD");
		type(screen, R.id.mobileNumber, "015112345678");

		screen.findViewById(R.id.process_registration_data).performClick();
		// The empty activation code is caught on the screen: its layout gets the missing-data text
		// and the filled account-id layout gets none, which error() turns into "".
		assertEquals(app().getString(R.string.missing_data), error(screen, R.id.activationCodeTextInputLayout));
		assertEquals("", error(screen, R.id.accountIDTextInputLayout));

		// A well-formed but wrong code passes the screen and is refused by the backend, shown as
		// the unauthorized text.
		type(screen, R.id.activationCode, "WRONG1");
		screen.findViewById(R.id.process_registration_data).performClick();
		String refused = app().getString(R.string.account_mobile_number_registration_unauthorized);
		await("the refusal", () -> refused.equals(dialogMessage()));
		// The button is enabled again after the refusal, and no screen was started.
		assertTrue(screen.findViewById(R.id.process_registration_data).isEnabled());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// no push token to be had from Firebase: the registration stops before anything is sent
		ShadowFirebaseMessaging.setToken(null);
		try {
			type(screen, R.id.activationCode, "XY99");
			screen.findViewById(R.id.process_registration_data).performClick();
			String noToken = app().getString(R.string.account_mobile_number_registration_unknownerror);
			await("the failure", () -> noToken.equals(dialogMessage()));
		} finally {
			ShadowFirebaseMessaging.reset();
		}

		BackendStandIn.Account remote = backend.standIn.account("AB12CD");
		// None of the three attempts registered anything: the backend has no number, there is no
		// local account, the stored number is "" and the state is unchanged.
		assertFalse(remote.registered);
		assertNull(remote.mobileNumber);
		assertFalse(data.getAccountDao().existsByAccountId("AB12CD"));
		assertEquals("", data.getRegisteredMobileNumber());
		assertEquals(stateBefore, data.getActivationState());
	}

	@Test
	public void invalidPlateIsRefusedOnTheScreenAndATakenOneByTheBackend() throws Exception {
		// An activated account without a plate; its plate must still be null at the end.
		Account account = Fixtures.activatedAccount(backend.standIn, "AB12CD", null);
		AppDataSource data = ServiceLocator.data;
		data.setActivationState(ActivationState.REGISTER_LICENSE_PLATE);
		Activity screen = Robolectric.buildActivity(RegisterLicensePlateActivity.class).setup().get();

		type(screen, R.id.licensePlatePart1, "B");
		type(screen, R.id.licensePlatePart2, "AB");
		screen.findViewById(R.id.sendButton).performClick();
		// Two parts of three are missing data, reported on the single layout that covers the
		// plate.
		assertEquals(app().getString(R.string.missing_data), error(screen, R.id.license_plate_text_input_layout));
		// A number part with a leading zero has the right parts but the wrong format; the rules
		// test also rejects B-AB0123.
		type(screen, R.id.licensePlatePart3, "0123");
		screen.findViewById(R.id.sendButton).performClick();
		assertEquals(app().getString(R.string.invalid_format), error(screen, R.id.license_plate_text_input_layout));
		assertTrue(screen.findViewById(R.id.sendButton).isEnabled());

		// a well-formed plate another account already holds: the backend refuses it (ERROR_EXISTING_CAR)
		type(screen, R.id.licensePlatePart3, "123");
		screen.findViewById(R.id.sendButton).performClick();
		String refused = app().getString(R.string.vehicle_registration_mark_unknownerror);
		// The backend's refusal shows the plate's unknown-error text, the same mapping the rules
		// test pins for ERROR_EXISTING_CAR.
		await("the refusal", () -> refused.equals(dialogMessage()));
		assertTrue(screen.findViewById(R.id.sendButton).isEnabled());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Neither the backend nor the local account took the plate, and the state stays at
		// REGISTER_LICENSE_PLATE.
		assertNull(backend.standIn.account("AB12CD").licensePlate);
		assertNull(data.getAccountDao().findAccountBySid(account.getSid()).getLicensePlate());
		assertEquals(ActivationState.REGISTER_LICENSE_PLATE, data.getActivationState());
	}

	private static String error(Activity screen, int layout) {
		CharSequence error = ((TextInputLayout) screen.findViewById(layout)).getError();
		// A null error becomes "", so "no error" can be asserted with assertEquals.
		return error == null ? "" : error.toString();
	}
}
