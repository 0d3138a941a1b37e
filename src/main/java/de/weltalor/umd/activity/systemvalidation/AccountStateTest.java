/*
 * Passes when the stored user account exists and is ACTIVE, reading it through an AccountProvider
 * that defaults to the AccountManager singleton. The failure text tells apart deactivated-locked
 * and active-locked accounts from other invalid states.
 */
package de.weltalor.umd.activity.systemvalidation;

import android.app.Activity;
import android.content.Context;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.account.AccountProvider;
import de.weltalor.umd.data.db.event.UserAccount;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.util.UserAccountStatus;
import de.weltalor.umd.vo.ViewValue;

/**
 * Check the present state of the user account.
 */
public class AccountStateTest extends AbstractSystemTest {

	private final AccountProvider accountRepository;

	/**
	 * Returns null when the activity has been collected or the provider has no account; the lookup
	 * uses the application context.
	 */
	private UserAccount getAccount() {
		Context context = null;
		if (activityRef != null && activityRef.get() != null) {
			context = activityRef.get().getApplicationContext();
		}
		UserAccount result = null;
		if (context != null) {
			result = accountRepository.getAccount(context);
		}
		return result;
	}

	@Override
	protected String getFailureText() {
		String failureInfo = null;
		final Activity context = activityRef.get();
		if (context != null) {
			failureInfo = context.getResources().getString(
					R.string.system_validation_account_state_validation_invalid);
			// The status for the message is read from the AccountManager singleton.
			final UserAccount account = AccountManager.getInstance().getAccount(
					context.getApplicationContext());
			if (account != null) {
				// Any other status keeps the generic invalid message set above.
				switch (account.getStatus()) {
				case DEACTIVE_LOCKED:
					failureInfo = context
							.getResources()
							.getString(
									R.string.system_validation_account_state_validation_invalid_deactive);
					break;
				case ACTIVE_LOCKED:
					failureInfo = context
							.getResources()
							.getString(
									R.string.system_validation_account_state_validation_invalid_locked);
					break;
				default:
					break;
				}
			}
		}
		return failureInfo;
	}

	@Override
	protected String getValidText() {
		final Activity context = activityRef.get();
		String failureInfo = null;
		if (context != null) {
			failureInfo = context
					.getResources()
					.getString(
							R.string.system_validation_account_state_validation_valid);
		}
		return failureInfo;
	}

	@Override
	protected SystemValidationResult evaluate() {
		// The INVALID default covers a missing account, any non-ACTIVE status and any exception,
		// which is logged.
		SystemValidationResult result = ISystemTest.SystemValidationResult.INVALID;
		try {
			UserAccount currentAccount = getAccount();
			if ((currentAccount != null)
					&& (currentAccount.getStatus() == UserAccountStatus.ACTIVE)) {
				result = ISystemTest.SystemValidationResult.VALID;
			}
		} catch (Exception e) {
			Logger.errorWithThrowable("TestAccountState", e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Lets a different AccountProvider be supplied; the two-argument constructor uses
	 * AccountManager.
	 */
	public AccountStateTest(Activity activity, ViewValue settings,
			AccountProvider accountRepository) {
		super(activity, settings);
		this.accountRepository = accountRepository;
	}

	public AccountStateTest(Activity activity, ViewValue settings) {
		this(activity, settings, AccountManager.getInstance());
	}

	@Override
	public String getTestName() {
		// Must equal the key in SystemValidationManager so that recordResult finds this test.
		return "TestAccountState";
	}
}
