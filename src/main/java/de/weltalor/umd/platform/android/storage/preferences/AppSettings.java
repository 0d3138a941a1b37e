package de.weltalor.umd.platform.android.storage.preferences;

import de.weltalor.umd.core.ServiceLocator;

/**
 * App-wide settings the push message processing changes: the active account and the app version
 * the server requires. Both are kept in the app's data store ({@link ServiceLocator#getData()}).
 */
public final class AppSettings {

	private static final AppSettings INSTANCE = new AppSettings();

	private AppSettings() {
		super();
	}

	public static AppSettings getInstance() {
		return INSTANCE;
	}

	/**
	 * @return id of the active account, as the legacy account ids are typed
	 */
	public Integer getActiveAccountId() {
		return Integer.valueOf((int) ServiceLocator.INSTANCE.getData().getActiveAccountSID());
	}

	public void setActiveAccountId(int accountId) {
		ServiceLocator.INSTANCE.getData().setActiveAccountSID(accountId);
	}

	/**
	 * @param versionCode app version code the server announced as required
	 */
	public void setRequiredAppVersion(int versionCode) {
		ServiceLocator.INSTANCE.getData().setLatestAppVersion(versionCode);
	}
}
