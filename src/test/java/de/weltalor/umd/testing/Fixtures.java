package de.weltalor.umd.testing;

import android.Manifest;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendStandIn;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.data.db.UmdDbAdapter;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.layer.model.database.account.AccountState;
import de.weltalor.umd.layer.model.database.account.AccountType;
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState;
import de.weltalor.umd.layer.model.sharedPreferences.MobileNumberValidationState;
import de.weltalor.umd.repository.AppDataSource;

import static org.robolectric.Shadows.shadowOf;

/** Stored states the tests start from, written through the app's own data layer. */
public final class Fixtures {

	public static final String MOBILE_NUMBER = "+4915112345678";

	private Fixtures() {
	}

	/** Terms accepted and the runtime permissions granted, as the terms and permission screens leave them. */
	public static void termsAndPermissions() {
		// the legacy database adapter is a process singleton: let it open this test's database
		ReflectionHelpers.setStaticField(UmdDbAdapter.class, "instance", null);
		AppDataSource data = ServiceLocator.INSTANCE.getData();
		data.setUseTermVersionAccepted(Math.max(1, data.getConfigVersion()));
		data.setSecurityTermVersionAccepted(Math.max(1, data.getMaxFirmwareVersion()));
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
	}

	/**
	 * A main account that went through registration, plate and a positive function test: stored in the app
	 * (Room account, credentials, active account, FULL_ACCESS, verified number) and registered at the stand-in.
	 */
	public static Account activatedAccount(BackendStandIn backend, String accountId, String plate) {
		termsAndPermissions();
		BackendStandIn.Account remote = backend.account(accountId);
		remote.registered = true;
		remote.securityToken = "token-" + accountId;
		remote.mobileNumber = MOBILE_NUMBER;
		remote.licensePlate = plate;
		AppDataSource data = ServiceLocator.INSTANCE.getData();
		Account account = new Account(0, null, accountId, AccountType.MAIN_USER, plate, null, 0L, AccountState.ACTIVE);
		account.setSid(data.getAccountDao().insertAccount(account));
		data.saveAccount(account.getSid(), accountId, remote.securityToken, remote.activationCode, 0L);
		data.setActiveAccountSID(account.getSid());
		data.setRegisteredMobileNumber(MOBILE_NUMBER);
		data.setMobileNumberValidationState(MobileNumberValidationState.VERIFIED);
		data.setActivationState(ActivationState.FULL_ACCESS);
		return account;
	}
}
