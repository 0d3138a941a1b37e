/*
 * Drives the guest-account screens under Robolectric against a backend test rule. Each test resets
 * app state and seeds one activated main account with plate B-AB 123. It then adds guest rows
 * straight into the account DAO, or creates guests through the app's account repository. Then it
 * opens the list, create or delete screen and checks three things: the texts shown, the activity
 * started with its extras, and what is left in the local database and on the backend. Tests share
 * only the rule and the main account set before each one.
 */
package de.weltalor.umd.overview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import de.weltalor.umd.R;
import de.weltalor.umd.account.guest.AccountCallback;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.layer.app.ui.guests.GuestManagementActivity;
import de.weltalor.umd.layer.app.ui.guests.registration.CreateGuestAccountActivity;
import de.weltalor.umd.layer.app.ui.guests.registration.CreateGuestAccountResultActivity;
import de.weltalor.umd.layer.app.ui.guests.registration.DeleteGuestAccountActivity;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.layer.model.database.account.AccountState;
import de.weltalor.umd.layer.model.database.account.AccountType;
import de.weltalor.umd.layer.model.network.request.RequestType;
import de.weltalor.umd.layer.model.network.response.error.ErrorStatus;
import de.weltalor.umd.layer.model.network.response.error.RequestErrorMessages;
import de.weltalor.umd.testing.AppState;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;

import static de.weltalor.umd.overview.Screens.openFromDrawer;
import static de.weltalor.umd.overview.Screens.findText;
import static de.weltalor.umd.overview.Screens.idle;
import static de.weltalor.umd.overview.Screens.nextStarted;
import static de.weltalor.umd.overview.Screens.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 34 (guest list), 35 (create guest), 36 (delete guest / leave as guest). */
@RunWith(RobolectricTestRunner.class)
public class GuestJobsTest {

	/**
	 * The backend object this rule holds goes to the fixture in setUp, and the create and delete
	 * tests later look guest ids up in it.
	 */
	@Rule
	public Backend backend = new Backend("100200:123456");

	/**
	 * The seeded main account; its sid is the owner given to guest rows and to intents, and its
	 * plate appears in most texts checked below.
	 */
	private Account main;

	@Before
	public void setUp() throws Exception {
		// Reset runs first and seeding second, so each test starts from the main account alone.
		AppState.reset();
		// Keeping the returned account lets tests read its sid, which the database assigned on
		// insert.
		main = Fixtures.activatedAccount(backend.standIn, "100200", "B-AB 123");
	}

	/**
	 * Inserts through the DAO and writes the returned row id back as sid. This lets callers use
	 * the sid afterwards, as the refused-deletion test does when it reloads the row.
	 */
	private static Account storeAccount(Account account) {
		account.setSid(ServiceLocator.INSTANCE.getData().getAccountDao().insertAccount(account));
		return account;
	}

	/** The button with the given id in the list row that shows the text. */
	private static View rowButton(Activity list, String text, int buttonId) {
		// Precondition: the text must be on screen inside the recycler. The walk goes up from the
		// view holding the text and stops at the first ancestor that contains the button. Given
		// the vehicle header, it reaches the main account's section; given a guest alias, it
		// reaches that guest's row.
		View view = findText(list.findViewById(R.id.guestManagementRecyclerView), text);
		while (view.findViewById(buttonId) == null) {
			view = (View) view.getParent();
		}
		// The button is looked up again from the ancestor the loop stopped at, so it is the one
		// nearest the text.
		return view.findViewById(buttonId);
	}

	/** Creates a guest for the main account through the app's own guest registration. */
	private String createGuest(String alias) throws Exception {
		// The callback may run on another thread; an error adds null, so the wait below ends
		// either way and the caller gets null instead of an id.
		List<String> created = new ArrayList<>();
		// This is the framework ServiceLocator, a separate class from the core ServiceLocator
		// imported above; it creates the guest without going through any screen.
		de.weltalor.umd.framework.core.service.ServiceLocator.instance.getAccountRepository().requestAccountUpdate(
				RuntimeEnvironment.getApplication(), main.getSid(), alias, new AccountCallback() {
					@Override
					public void onSuccess(String guestAccountID, String activationCode) {
						created.add(guestAccountID);
					}

					@Override
					public void onError(String errorMessage) {
						created.add(null);
					}
				});
		// Blocks until one callback has run, then hands back its result.
		waitFor(() -> !created.isEmpty());
		return created.get(0);
	}

	@Test
	public void guestListShowsOwnCarsGuestsAndForeignCarsAndOpensCreateAndDelete() throws Exception {
		// The first row is a guest the main account created, linked by its sid. The second is a
		// foreign car on which this user is the guest: it has no main sid and its own plate.
		storeAccount(new Account(0, main.getSid(), "100200G1", AccountType.CREATED_GUEST, "B-AB 123", "Anna", 0L, AccountState.ACTIVE));
		storeAccount(new Account(0, null, "300400G2", AccountType.GUEST, "M-XY 9", null, 0L, AccountState.ACTIVE));
		// Both rows must be stored before the list opens, since the list reads them when it is
		// built.
		GuestManagementActivity list = openFromDrawer(R.string.manage_guests_user_name, GuestManagementActivity.class);
		View recycler = list.findViewById(R.id.guestManagementRecyclerView);
		assertNotNull(findText(recycler, list.getString(R.string.manage_guest_user_my_guest_user_title)));
		assertNotNull(findText(recycler, list.getString(R.string.manage_guest_user_guest_user_for_vehicle, "B-AB 123")));
		assertNotNull(findText(recycler, "Anna"));
		assertNotNull(findText(recycler, list.getString(R.string.manage_guest_user_i_am_guest_user_title)));
		assertNotNull(findText(recycler, "M-XY 9"));

		// The add button belongs to the main vehicle's section. Its intent must carry the main sid
		// under accountSID; the -1 default would show a missing extra.
		rowButton(list, list.getString(R.string.manage_guest_user_guest_user_for_vehicle, "B-AB 123"),
				R.id.main_user_section_add_new_guest_account).performClick();
		Intent create = shadowOf(list).getNextStartedActivity();
		assertEquals(CreateGuestAccountActivity.class.getName(), create.getComponent().getClassName());
		assertEquals(main.getSid(), create.getLongExtra("accountSID", -1));

		// The remove button in the created guest's row passes the guest's account id as a string,
		// not its sid.
		rowButton(list, "Anna", R.id.remove_guest_account_of_main_user).performClick();
		Intent delete = shadowOf(list).getNextStartedActivity();
		assertEquals(DeleteGuestAccountActivity.class.getName(), delete.getComponent().getClassName());
		assertEquals("100200G1", delete.getStringExtra("guestAccountID"));
	}

	@Test
	public void fifthGuestIsRefused() throws Exception {
		// Four created guests on the same main account already reach the limit, so the next add
		// tap must be refused.
		for (int i = 1; i <= 4; i++) {
			storeAccount(new Account(0, main.getSid(), "100200G" + i, AccountType.CREATED_GUEST, "B-AB 123", "Gast" + i, 0L, AccountState.ACTIVE));
		}
		GuestManagementActivity list = openFromDrawer(R.string.manage_guests_user_name, GuestManagementActivity.class);
		rowButton(list, list.getString(R.string.manage_guest_user_guest_user_for_vehicle, "B-AB 123"),
				R.id.main_user_section_add_new_guest_account).performClick();
		// A refused tap starts nothing; the reason comes as a dialog that names the plate.
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(list.getString(R.string.manage_guest_user_create_guest_user_max, "B-AB 123"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void createGuestSendsItToBackendAndShowsIdAndCode() throws Exception {
		// Opened directly with the main sid, the same extra the list's add button sends; the
		// header uses it to show the owner's plate.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateGuestAccountActivity.class).putExtra("accountSID", main.getSid());
		CreateGuestAccountActivity create = Robolectric.buildActivity(CreateGuestAccountActivity.class, intent).setup().get();
		assertTrue(((TextView) create.findViewById(R.id.guestAccountHeader)).getText().toString().contains("B-AB 123"));

		// an empty name is refused before anything is sent
		create.findViewById(R.id.register_guest_user).performClick();
		// idle lets the click's validation run before the field error is read.
		idle();
		assertEquals(create.getString(R.string.missing_data), ((TextInputLayout) create.findViewById(R.id.guestUserAliasTextInputLayout)).getError().toString());
		// so is a name outside the guest alias format (letters and digits, at most 8)
		((EditText) create.findViewById(R.id.guest_user_alias)).setText("Anna-Lena");
		create.findViewById(R.id.register_guest_user).performClick();
		idle();
		assertEquals(create.getString(R.string.invalid_format), ((TextInputLayout) create.findViewById(R.id.guestUserAliasTextInputLayout)).getError().toString());
		// Neither refused attempt may reach the result screen.
		assertNull(shadowOf(create).getNextStartedActivity());

		((EditText) create.findViewById(R.id.guest_user_alias)).setText("Anna");
		create.findViewById(R.id.register_guest_user).performClick();
		// A valid alias goes to the backend, so the started intent is fetched with nextStarted
		// instead of being read at once.
		Intent result = nextStarted(create);
		assertEquals(CreateGuestAccountResultActivity.class.getName(), result.getComponent().getClassName());

		// The new guest id comes back through the result intent and is the key for both the
		// backend record and the local row.
		String guestId = result.getStringExtra("guestAccountID");
		assertEquals("100200", backend.standIn.account(guestId).mainAccountId);
		assertEquals("Anna", backend.standIn.account(guestId).alias);
		Account stored = ServiceLocator.INSTANCE.getData().getAccountDao().findAccountByAccountId(guestId);
		assertEquals(AccountType.CREATED_GUEST, stored.getType());
		// The local row is typed as a created guest and points to the main account by its sid.
		assertEquals(Long.valueOf(main.getSid()), stored.getMainAccountSid());

		// The result screen is built from that same intent, so it shows only what the create
		// screen passed on.
		Activity shown = Robolectric.buildActivity(CreateGuestAccountResultActivity.class, result).setup().get();
		assertEquals(guestId, ((TextView) shown.findViewById(R.id.guestAccountID)).getText().toString());
		// The activation code on screen must match the one the backend holds for this guest.
		assertEquals(backend.standIn.account(guestId).activationCode,
				((TextView) shown.findViewById(R.id.guestAccountActivationCode)).getText().toString());
		assertEquals("Gastnutzer Anna für B-AB 123 angelegt", ((TextView) shown.findViewById(R.id.created_guest_user_title)).getText().toString());
		assertTrue(((TextView) shown.findViewById(R.id.created_guest_user_content)).getText().toString().contains("Anna"));
	}

	@Test
	public void sameGuestNameTwiceIsRefused() throws Exception {
		// The first guest goes through the repository, so the screen's attempt with the same alias
		// is the duplicate.
		createGuest("Anna");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateGuestAccountActivity.class).putExtra("accountSID", main.getSid());
		CreateGuestAccountActivity create = Robolectric.buildActivity(CreateGuestAccountActivity.class, intent).setup().get();
		((EditText) create.findViewById(R.id.guest_user_alias)).setText("Anna");
		create.findViewById(R.id.register_guest_user).performClick();
		idle();
		// The refusal shows as a dialog, and the register button is usable again so another name
		// can be tried.
		assertEquals(create.getString(R.string.guest_user_registration_already_exists),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(create.findViewById(R.id.register_guest_user).isEnabled());
	}

	@Test
	public void deleteGuestRemovesItAtBackendAndInList() throws Exception {
		// Created through the repository so the backend knows the guest and can delete it, unlike
		// a row stored only locally.
		String guestId = createGuest("Anna");
		GuestManagementActivity list = openFromDrawer(R.string.manage_guests_user_name, GuestManagementActivity.class);
		rowButton(list, "Anna", R.id.remove_guest_account_of_main_user).performClick();
		Intent deleteIntent = shadowOf(list).getNextStartedActivity();
		// The delete screen is built from the list's own intent, which carries the guest id.
		DeleteGuestAccountActivity delete = Robolectric.buildActivity(DeleteGuestAccountActivity.class, deleteIntent).setup().get();
		assertEquals(delete.getString(R.string.guest_user_deletion_question, "Anna", "B-AB 123"),
				((TextView) delete.findViewById(R.id.guest_user_deletion_question)).getText().toString());
		assertTrue(((TextView) delete.findViewById(R.id.guest_user_deletion_information)).getText().toString().contains("B-AB 123"));

		delete.findViewById(R.id.delete_guest_account).performClick();
		// Deletion completes asynchronously. The wait ends once the local row turns DEACTIVATED;
		// the row is kept in that state, not removed.
		waitFor(() -> ServiceLocator.INSTANCE.getData().getAccountDao().findAccountByAccountId(guestId).getState() == AccountState.DEACTIVATED);
		// On the backend the guest is gone, so the lookup returns null.
		assertNull(backend.standIn.account(guestId));
		assertEquals(AccountState.DEACTIVATED,
				ServiceLocator.INSTANCE.getData().getAccountDao().findAccountByAccountId(guestId).getState());
		// done: the screen goes up to the list (NavUtils), which no longer shows the guest
		GuestManagementActivity again = Robolectric.buildActivity(GuestManagementActivity.class).setup().get();
		// A newly built list reads the rows again. A deactivated guest must not appear in it, and
		// the no-guests text takes its place.
		View recycler = again.findViewById(R.id.guestManagementRecyclerView);
		assertNull(findText(recycler, "Anna"));
		assertNotNull(findText(recycler, again.getString(R.string.manage_guest_user_no_guest_users)));
	}

	@Test
	public void deletionTheBackendRefusesKeepsTheGuest() throws Exception {
		// a guest the backend does not know (ERROR_PERMISSION_DENIED)
		Account guest = storeAccount(new Account(0, main.getSid(), "100200G7", AccountType.CREATED_GUEST, "B-AB 123", "Bob", 0L, AccountState.ACTIVE));
		// Built by hand with both extras instead of from the list, since this guest exists only
		// locally.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeleteGuestAccountActivity.class)
				.putExtra("accountSID", main.getSid()).putExtra("guestAccountID", "100200G7");
		DeleteGuestAccountActivity delete = Robolectric.buildActivity(DeleteGuestAccountActivity.class, intent).setup().get();
		delete.findViewById(R.id.delete_guest_account).performClick();
		// The error arrives asynchronously, so the test waits until a dialog exists rather than
		// just idling.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(delete.getString(R.string.guest_user_deletion_unknownerror),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After a refusal the button is enabled again, and the local row, reloaded by the sid
		// storeAccount set, is still ACTIVE.
		assertTrue(delete.findViewById(R.id.delete_guest_account).isEnabled());
		assertEquals(AccountState.ACTIVE, ServiceLocator.INSTANCE.getData().getAccountDao().findAccountBySid(guest.getSid()).getState());
	}

	@Test
	public void guestErrorStatusesMapToTheirTexts() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The text depends on both status and request type: an existing account on creation maps
		// to the registration text, and a wrong calling application on deletion maps to the
		// deletion permission text.
		assertEquals(ctx.getString(R.string.guest_user_registration_already_exists),
				new RequestErrorMessages(ErrorStatus.ACCOUNT_ALREADY_EXISTS, RequestType.CREATE_GUEST_ACCOUNT).getMessage(ctx));
		assertEquals(ctx.getString(R.string.guest_user_deletion_permission_error),
				new RequestErrorMessages(ErrorStatus.CALLED_FROM_WRONG_APPLICATION, RequestType.DELETE_GUEST_ACCOUNT).getMessage(ctx));
		// connection problems get the same text whatever was asked
		assertEquals(new RequestErrorMessages(ErrorStatus.NETWORK, RequestType.DELETE_GUEST_ACCOUNT).getMessage(ctx),
				new RequestErrorMessages(ErrorStatus.TIMEOUT, RequestType.CREATE_GUEST_ACCOUNT).getMessage(ctx));
	}
}
