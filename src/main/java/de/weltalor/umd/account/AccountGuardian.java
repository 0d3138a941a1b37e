/*
 * Background thread that activates main-user accounts flagged not valid yet once their start
 * timestamp has passed. run calls checkAccounts, which loads accounts with either not-valid
 * status, passes them to collectExpiredAccounts, turns the result into text with buildMessage, and
 * shows a notification if there is any. collectExpiredAccounts writes the new status to the
 * database and reports a state event when at least one account is returned. Exceptions from the
 * whole check are logged, not rethrown.
 */
package de.weltalor.umd.account;

import android.content.Context;

import de.weltalor.umd.R;
import de.weltalor.umd.framework.core.service.ServiceLocator;
import de.weltalor.umd.data.db.UmdDbAdapter;
import de.weltalor.umd.data.db.UmdDbDataAccessHelper;
import de.weltalor.umd.data.db.event.UserAccount;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateReporter;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.util.UserAccountStatus;
import de.weltalor.umd.util.UserAccountType;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class AccountGuardian extends Thread
{
	private final Context context;
	private final long timestamp;
	
	AccountGuardian(Context ctx, long timestamp)
	{
		this(ctx, timestamp, EnvironmentStateMachine.getInstance());
	}
	
	private AccountGuardian(Context ctx, long timestamp, EnvironmentStateReporter stateReporter)
	{
		this.context = ctx;
		this.timestamp = timestamp;
	}

	/**
	 * Returns null for a null or empty list, so no notification follows. One account uses the
	 * single-account string with its email. For accounts a, b and c, the emails become "a",
	 * separator, "b", separator, "c" inside the multiple-accounts string.
	 */
	private String buildMessage(Context ctx, List changedAccounts)
	{
		String retVal  = null;
		if(changedAccounts != null && changedAccounts.size() > 0)
		{
			if(changedAccounts.size() == 1)
			{
				UserAccount account = (UserAccount)changedAccounts.get(0);
				retVal = String.format(
					ctx.getString(R.string.account_monitor_single_account_changed), 
					account.getEmail());
			}
			else
			{
				String separator = 
					ctx.getString(
						R.string.account_monitor_multiple_accounts_changed_divider);
				
				StringBuilder div = new StringBuilder();
				for(int i = 0; i < changedAccounts.size(); ++i)
				{
					UserAccount account = (UserAccount)changedAccounts.get(i);
					div.append(account.getEmail());
					// The separator goes only between entries and never after the last one.
					if(i < changedAccounts.size() - 1)
					{
						div.append(separator);
					}
				}
				
				retVal = String.format(
					ctx.getString(R.string.account_monitor_multiple_accounts_changed), 
					div.toString());
			}
		}
		
		return retVal;
	}

	/**
	 * Returns only the accounts that became active without the LOCKED bit and whose update touched
	 * at least one row. Locked accounts are still activated, but they are not returned.
	 */
	private List collectExpiredAccounts(Context ctx, List accounts, long currentTimestamp)
	{
		List changedAccounts = new LinkedList();
		
		Date now = new Date(currentTimestamp);
		if(accounts != null && accounts.size() > 0)
		{
			Iterator iter = accounts.iterator();
			while(iter.hasNext())
			{
				UserAccount account = (UserAccount)iter.next();
				if(account != null && account.getType() == UserAccountType.MAIN_USER)
				{
					UserAccountStatus test = account.getStatus();
					UserAccountStatus checkValue = UserAccountStatus.NOT_VALID_YET;
					
					// Requires every bit of NOT_VALID_YET to be set in the status, instead of
					// testing for equality.
					if((test.getValue() & checkValue.getValue()) == checkValue.getValue())
					{
						Date start = new Date(account.getTimestamp());
						// The comparison is strictly after, so an account whose start equals the
						// timestamp stays pending.
						if(now.after(start))
						{
							try
							{
								// Change status to ACTIVE
								int active = UserAccountStatus.ACTIVE.getValue();
								// Keep the LOCKED bit, if set (!)
								boolean newAccount = true;
								// When LOCKED is set, it is kept in the new value, and the account
								// is left out of the returned list.
								if((account.getStatus().getValue() & UserAccountStatus.LOCKED.getValue()) 
										== UserAccountStatus.LOCKED.getValue())
								{
									active |= UserAccountStatus.LOCKED.getValue();
									newAccount = false;
								}
								account.setStatus(UserAccountStatus.fromValue(active));
								
								int rows = 
								UmdDbAdapter.getInstance(ctx).
									getAccountAccess().updateStatus(account);
								
								// Reporting requires updateStatus to return a positive row count.
								boolean changed = newAccount & rows > 0;
								if(changed)
								{
									changedAccounts.add(account);
								}
							}
							catch(Exception ex)
							{
								// A failure on one account is logged, and the loop goes on with
								// the next account.
								Logger.error("UserAccountGuardian", ex.getMessage());
							}
						}
					}
				}
			}
		}
		
		// The event is reported once per run, only when the list is not empty, and it uses the
		// context field rather than ctx.
		if(!changedAccounts.isEmpty())
		{
			EnvironmentStateMachine.getInstance().
				reportEvent(context, EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE);
		}
		
		return changedAccounts;
	}
	
	private void checkAccounts(Context ctx, long timestamp)
	{
		// A null context skips the whole check.
		if(ctx != null)
		{
			List notValidAccounts = 
				UmdDbDataAccessHelper.
					listUserAccountsByStatuses(ctx, 
								   UserAccountStatus.NOT_VALID_YET, 
								   UserAccountStatus.NOT_VALID_YET_LOCKED);
			// The loaded list is replaced by only the newly reported accounts before the message
			// is built.
			notValidAccounts = collectExpiredAccounts(ctx, notValidAccounts, timestamp);
			String message = buildMessage(ctx, notValidAccounts);
			if(message != null)
			{
				showNotification(ctx, message);
			}
		}
	}
	
	private void showNotification(Context ctx, String message)
	{
		String header = ctx.getString(R.string.account_monitor_header);
		ServiceLocator.instance.getNotificationHelper().showAccountNotification(ctx, header, message);
	}

	/**
	 * @see Thread#run()
	 */
	@Override
	public void run()
	{
		try
		{
			// Any exception is logged with its message, and the thread then ends.
			checkAccounts(context, timestamp);
		}
		catch(Exception ex)
		{
			Logger.error("UserAccountGuardian", ex.getMessage());
		}
	}
}
