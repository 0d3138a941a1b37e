/*
 * Sets up an activated main account and a second, guest account stored with its own credentials.
 * The test then opens the overview, clicks the drawer header to list the profiles and clicks the
 * guest car's row. It checks that the active account has become the guest one, that the
 * user-active flag is set and that the drawer's main-user rows are disabled.
 */
package de.weltalor.umd.overview;

import android.app.Application;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.weltalor.umd.R;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.layer.model.database.account.AccountState;
import de.weltalor.umd.layer.model.database.account.AccountType;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.testing.AppState;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;

import static de.weltalor.umd.overview.Screens.drawerRow;
import static de.weltalor.umd.overview.Screens.findText;
import static de.weltalor.umd.overview.Screens.idle;
import static org.junit.Assert.*;

/** Job 11: a profile click in the drawer header makes that account the active one. */
@RunWith(RobolectricTestRunner.class)
public class AccountSwitchJobTest {

	@Rule
	public Backend backend = new Backend("100200:123456");

	private final Application app = RuntimeEnvironment.getApplication();
	private Account main;
	private Account guest;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		main = Fixtures.activatedAccount(backend.standIn, "100200", "B-AB 123");
		// the user is also guest in another car (registered with a guest ID, job 7)
		guest = new Account(0, null, "300400G1", AccountType.GUEST, "M-XY 9", "Gast", 0L, AccountState.ACTIVE);
		// insertAccount returns the new sid; storing it on the object lets saveAccount and the
		// final check use the same id.
		guest.setSid(ServiceLocator.INSTANCE.getData().getAccountDao().insertAccount(guest));
		// The credentials are saved under that sid, so the account can be switched to like a
		// registered one.
		ServiceLocator.INSTANCE.getData().saveAccount(guest.getSid(), "300400G1", "token-g", "654321", 0L);
	}

	@Test
	public void profileClickSwitchesActiveAccount() throws Exception {
		OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
		View header = overview.findViewById(R.id.material_drawer_account_header);
		// the header lists both accounts: open the profile list and pick the guest car
		header.performClick();
		idle();
		// findText searches the drawer list for the view that shows the guest's number plate.
		View profile = findText(overview.findViewById(R.id.material_drawer_recycler_view), "M-XY 9");
		View row = profile;
		// Walks up from the text view until it reaches the RecyclerView's direct child, which is
		// the list row, and the row is what gets clicked.
		while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
			row = (View) row.getParent();
		}
		row.performClick();
		// Runs the click work posted to the main looper before the checks.
		idle();

		// The active SID must equal the one insertAccount returned for the guest.
		assertEquals(guest.getSid(), ServiceLocator.INSTANCE.getData().getActiveAccountSID());
		long flags = EnvironmentStateMachine.getInstance().getOverallState();
		assertTrue(EnvironmentStateEvent.matches(flags, EnvironmentStateEvent.CURRENT_USER_IS_ACTIVE));
		// a guest is no main user: guest management and settings are refused
		assertFalse(drawerRow(overview, R.string.manage_guests_user_name).isEnabled());
		assertFalse(drawerRow(overview, R.string.settings_name).isEnabled());
	}
}
