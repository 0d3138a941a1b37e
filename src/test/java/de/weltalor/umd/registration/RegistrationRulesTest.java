/*
 * Pins, without any screen, the error texts and input formats that registration rests on.
 * assertMessage builds a RequestErrorMessages with Gson from a JSON body holding only a status,
 * sets the request type, and compares the text it resolves with the expected string resource. The
 * format test runs the InputFormatRules patterns and Account.formatLicensePlate on sample inputs,
 * in both accepting and rejecting directions.
 */
package de.weltalor.umd.registration;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.weltalor.umd.R;
import de.weltalor.umd.framework.common.format.InputFormatRules;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.layer.model.network.request.RequestType;
import de.weltalor.umd.layer.model.network.response.error.ErrorStatus;
import de.weltalor.umd.layer.model.network.response.error.RequestErrorMessages;

import static de.weltalor.umd.registration.Flow.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules registration rests on: which error answer shows which text, and which input the forms accept. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest {

	@Test
	public void eachErrorAnswerShowsItsOwnMessage() {
		// the backend's answers for registration, plate, test message and guest list, with or without the ERROR_ prefix
		assertMessage(R.string.account_mobile_number_registration_unauthorized, RequestType.REGISTER_SMARTPHONE, "ERROR_UNAUTHORIZED");
		assertMessage(R.string.account_mobile_number_registration_locked_user_error, RequestType.REGISTER_SMARTPHONE, "FORBIDDEN");
		assertMessage(R.string.account_mobile_number_registration_timespan_over, RequestType.REGISTER_SMARTPHONE, "FULL_TIMESPAN_EXCEEDED");
		assertMessage(R.string.account_mobile_number_registration_wrong_application_data, RequestType.REGISTER_SMARTPHONE, "AUTHENTICATION_FAILED");
		assertMessage(R.string.account_mobile_number_registration_technical_error_retry, RequestType.REGISTER_SMARTPHONE, "BACKEND_SAVE_FAILURE");
		assertMessage(R.string.account_mobile_number_registration_unknownerror, RequestType.REGISTER_SMARTPHONE, "ERROR_MISSING_PARAMETER");
		assertMessage(R.string.vehicle_registration_mark_permission_error, RequestType.SEND_CAR_LICENSE_PLATE, "ERROR_FORBIDDEN");
		assertMessage(R.string.vehicle_registration_mark_technical_error_retry, RequestType.SEND_CAR_LICENSE_PLATE, "BACKEND_CRITICAL_ERROR");
		// The status the refusal test triggers with a taken plate; it gets the plate's generic
		// unknown-error text, not a text of its own.
		assertMessage(R.string.vehicle_registration_mark_unknownerror, RequestType.SEND_CAR_LICENSE_PLATE, "ERROR_EXISTING_CAR");
		assertMessage(R.string.function_test_activation_not_authorized, RequestType.SEND_FUNCTION_TEST_EMERGENCY_MESSAGE, "ERROR_UNAUTHORIZED");
		assertMessage(R.string.function_test_activation_technical_error, RequestType.SEND_FUNCTION_TEST_EMERGENCY_MESSAGE, "BACKEND_CRITICAL_ERROR");
		assertMessage(R.string.function_test_activation_unknownerror, RequestType.SEND_FUNCTION_TEST_EMERGENCY_MESSAGE, "ERROR_TECHNICAL_PROBLEM");
		assertMessage(R.string.retrieve_guest_account_permission_error, RequestType.RETRIEVE_GUEST_ACCOUNTS, "FAILED_EXTERNAL_AUTH");
		assertMessage(R.string.retrieve_guest_account_unknownerror, RequestType.RETRIEVE_GUEST_ACCOUNTS, "ERROR_UNAUTHORIZED");

		// no answer at all: the app's own connection text, whatever was asked
		String connection = new RequestErrorMessages(ErrorStatus.TIMEOUT, RequestType.REGISTER_SMARTPHONE).getMessage(app());
		assertEquals(connection, new RequestErrorMessages(ErrorStatus.NETWORK, RequestType.SEND_CAR_LICENSE_PLATE).getMessage(app()));
		assertTrue(connection.contains("Verbindungsproblem"));
	}

	@Test
	public void theFormatsAcceptWhatTheFormsSendAndTheAccountStores() {
		// Eight characters are accepted and nine are not.
		assertTrue(InputFormatRules.INSTANCE.accountIdRegex().matches("AB12CD78"));
		assertFalse(InputFormatRules.INSTANCE.accountIdRegex().matches("AB12CD789"));
		// A hyphen makes the activation code invalid.
		assertFalse(InputFormatRules.INSTANCE.activationCodeRegex().matches("XY-99"));
		// The national 0 and the international 00 49 prefix both become +49.
		assertEquals("+4915112345678", InputFormatRules.INSTANCE.countryPrefixRegex().replace("015112345678", "+49"));
		assertEquals("+4915112345678", InputFormatRules.INSTANCE.countryPrefixRegex().replace("004915112345678", "+49"));
		assertTrue(InputFormatRules.INSTANCE.mobileNumberRegex().matches("+4915112345678"));
		// +49 followed by a leading 0 is refused, so the prefix must be replaced before the number
		// is checked.
		assertFalse(InputFormatRules.INSTANCE.mobileNumberRegex().matches("+49015112345678"));

		// every plate the form accepts is one the account can store (Account.formatLicensePlate), and the other way round
		for (String plate : new String[] {"B-AB123", "MÜ-X1", "ABC-XY9999"}) {
			// Each accepted plate is returned unchanged by formatLicensePlate.
			assertTrue(plate, InputFormatRules.INSTANCE.licensePlateRules().matches(plate));
			assertEquals(plate, Account.Companion.formatLicensePlate(plate));
		}
		// Rejected in turn: a leading zero in the digits, three middle letters, a four-letter
		// first part, five digits, and no digits at all.
		for (String plate : new String[] {"B-AB0123", "B-ABC1", "ABCD-A1", "B-AB12345", "B-AB"}) {
			assertFalse(plate, InputFormatRules.INSTANCE.licensePlateRules().matches(plate));
		}
		// The spaces are dropped and the first part is joined to the rest with a hyphen, giving
		// B-AB123.
		assertEquals("B-AB123", Account.Companion.formatLicensePlate("B  AB 123"));
	}

	private static void assertMessage(int expected, RequestType request, String status) {
		RequestErrorMessages answer = new Gson().fromJson("{\"status\":\"" + status + "\"}", RequestErrorMessages.class);
		answer.setRequestType(request);
		// The failure message names the request type and status, so a failing case in the long
		// list can be found.
		assertEquals(request + " " + status, app().getString(expected), answer.getMessage(app()));
	}
}
