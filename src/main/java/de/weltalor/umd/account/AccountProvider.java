package de.weltalor.umd.account;

import android.content.Context;

import de.weltalor.umd.data.db.event.UserAccount;

/**
 * Schnittstelle zum Ermitteln des aktuell geführten UMD-Accounts.
 */
public interface AccountProvider 
{
	public UserAccount getAccount(Context ctx);

	public boolean matchesAccount(Context ctx, UserAccount account);
}
