package de.weltalor.umd.platform.android.storage.preferences;

import de.weltalor.umd.core.ServiceLocator;

/**
 * Stored values the push message poll sends along, read from the app's data store
 * ({@link ServiceLocator#getData()}).
 */
public final class PreferenceStore {

	private PreferenceStore() {
		super();
	}

	/**
	 * @return the id this app installation was registered with
	 */
	public static String getAppDeviceId() {
		return ServiceLocator.INSTANCE.getData().getAppDeviceId();
	}

	/**
	 * @param accountSid local id of the account
	 * @return time stamp of the last poll of the account's push messages
	 */
	public static long getLastMessageTimestamp(int accountSid) {
		return ServiceLocator.INSTANCE.getData().getPollTimestamp(accountSid);
	}

	/**
	 * @param accountSid local id of the account
	 * @return the security token the backend issued to the account
	 */
	public static String getSecurityToken(int accountSid) {
		return ServiceLocator.INSTANCE.getData().getSecurityToken(accountSid);
	}

	/**
	 * @param accountSid local id of the account
	 * @return the mobile number registered with the backend
	 */
	public static String getPhoneNumber(int accountSid) {
		return ServiceLocator.INSTANCE.getData().getRegisteredMobileNumber();
	}
}
