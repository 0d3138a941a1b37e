package de.weltalor.umd.account;

import android.content.Context;
import android.os.Message;

import de.weltalor.umd.framework.core.service.ServiceLocator;
import de.weltalor.umd.core.domain.sensor.session.SensorSession;
import de.weltalor.umd.data.db.UmdDbDataAccessHelper;
import de.weltalor.umd.data.db.event.UserAccount;
import de.weltalor.umd.layer.model.database.account.AccountState;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateInfo;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateReporter;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.util.ObjectUtils;
import de.weltalor.umd.util.UserAccountType;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Singleton: the constructor is private, clone() always throws, and InstanceHolder builds the one
 * instance on the first getInstance() call.
 */
public class AccountManager implements Cloneable, Observer, AccountProvider 
{

	/**
	 * Date of the last guardian start; null until the first updateLastCheck call, which then
	 * always starts the guardian.
	 */
	private volatile Date lastCheckDate;
	private EnvironmentStateReporter stateHandler;

	private AccountManager()
	{
		// Subscribes to account state changes; update() turns them into active or inactive user
		// events.
		EnvironmentStateMachine.getInstance().addObserver(this, EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE);
		stateHandler = EnvironmentStateMachine.getInstance();
	}

	/**
	 * Returns the singleton instance of the account manager.
	 * @return the account manager's singleton instance.
	 */
	public static AccountManager getInstance()
	{
		return InstanceHolder.instance;		
	}

	/**
	 * Returns the first non-null active account in list order; null for a null or empty list or
	 * when none is active.
	 */
	private final UserAccount findActiveAccount(List accounts)
	{
		UserAccount account = null;

		if(accounts != null)
		{
			for(int i = 0; i < accounts.size() && account == null; ++i)
			{
				UserAccount test = (UserAccount)accounts.get(i);
				if(test != null && test.isActive())
				{
					account = test;
				}
			}
		}

		return account;
	}

	/**
	 * Startet einen Thread, der prüft, ob es UserAccounts gibt, 
	 * deren Gültigkeitsdauer soeben begonnen hat.
	 */
	private final synchronized void startGuardian(Context ctx, long timestamp)
	{
		// Each call starts a new thread, so the check runs on after this method returns.
		AccountGuardian guardian = new AccountGuardian(ctx, timestamp);
		guardian.start();
	}
	
	private void updateAccountState(Context context)
	{
		// Any state other than ACTIVE is reported as an inactive user.
		if (ServiceLocator.instance.getAccountRepository().getAccount().getState() == AccountState.ACTIVE)
		{
			stateHandler.reportEvent(context, EnvironmentStateEvent.CURRENT_USER_IS_ACTIVE);
		}
		else
		{
			stateHandler.reportEvent(context, EnvironmentStateEvent.CURRENT_USER_IS_INACTIVE);
		}
	}

	/**
	 * Liefert den aktuell geführten Account.
	 * @param ctx --> Context
	 * @return --> Current user account, or null if no context is given
	 */
	@Override
	public UserAccount getAccount(Context ctx) 
	{
		UserAccount userAccount = null;
		// Without a context no lookup is made and null is returned.
		if(ctx != null)
		{
			userAccount = UmdDbDataAccessHelper.findCurrentUserAccount(ctx);
		}

		return userAccount;
	}

	@Override
	public boolean matchesAccount(Context ctx, UserAccount userAccount)
	{
		// True only with a context, an account, a connected sensor and a sensor session login
		// matching the account login.
		boolean matches = 
			ctx != null 
			&& userAccount != null
			&& EnvironmentStateEvent.matches(stateHandler.getOverallState(), EnvironmentStateEvent.SENSOR_CONNECTED)
			&& ObjectUtils.equalsSafe(SensorSession.getInstance().getLogin(), userAccount.getLogin());

		return matches;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException 
	{
		// A clone would be a second manager next to the singleton.
		throw new CloneNotSupportedException("Illegal attempt to clone the AccountManager");
	}

	/**
	 * Prüft, ob sich zwei Calendar-Instanzen im Tag unterscheiden.
	 * @return Ist der Tag des Jahres oder das Jahr von source kleiner<br>
	 * 		   als das von compare, oder ist source <i>null</i>, so wird 
	 * 		   <i>true</i> zurückgegeben.
	 */
	protected synchronized boolean isDifferentDay(Calendar source, 
								   Calendar compare)
	{
		// A null source counts as a different day; a non-null source needs a non-null compare.
		boolean difference = true;
				
		if(source != null)
		{
			int sourceDay = source.get(Calendar.DAY_OF_YEAR);
			int sourceYear = source.get(Calendar.YEAR);

			int compareDay = compare.get(Calendar.DAY_OF_YEAR);
			int compareYear = compare.get(Calendar.YEAR);


			// Example: source day 365 of year Y and compare day 1 of Y+1 give true through the
			// year; source day 200 and compare day 100 of the same year give false.
			difference = sourceDay < compareDay || sourceYear < compareYear;
		}

		return difference;
	}

	/**
	 * Ermittelt den aktuell geführten Account.
	 * @param ctx --> Context
	 * @return --> Current user account
	 */
	public UserAccount getCurrentAccount(Context ctx) 
	{
		// Main users take precedence; guest accounts are searched only when no main user is
		// active.
		UserAccount account = null;
		List userAccounts = 
		UmdDbDataAccessHelper.listUserAccountsByType(ctx, 
							     UserAccountType.MAIN_USER);

		account = findActiveAccount(userAccounts);

		if(account == null)
		{
			List guestAccounts = 
				UmdDbDataAccessHelper.listUserAccountsByType(ctx, 
									     UserAccountType.GUEST);

			account = findActiveAccount(guestAccounts);
		}

		return account;
	}

	/**
	 * Starts the account guardian, if the given timestamp lies on another
	 * day than the last check.
	 * @param ctx --> Context passed to the guardian
	 * @param timestamp --> Current timestamp
	 * @return true, if the guardian was started.
	 */
	public synchronized boolean updateLastCheck(Context ctx, long timestamp) 
	{

		// Returns false when no new day has begun or when an exception was logged.
		boolean updated = false;
		try
		{
			if(lastCheckDate == null)
			{
				lastCheckDate = new Date(timestamp);
				startGuardian(ctx, timestamp);
				updated = true;
			}
			else
			{
				Date nextCheckDate = new Date(timestamp);
				// Calendar.getInstance uses the default time zone, so the day boundary is local
				// time.
				Calendar last = Calendar.getInstance();
				Calendar next = Calendar.getInstance();
				
				last.setTime(lastCheckDate);
				next.setTime(nextCheckDate);
				
				if(isDifferentDay(last, next))
				{
					startGuardian(ctx, timestamp);
					updated = true;
					// Moved on only after a start, so further calls on the same day start nothing.
					lastCheckDate = nextCheckDate;
				}
			}
		}
		catch(Exception ex)
		{
			Logger.error("UmdAccountManager", ex.getMessage());
		}

		return updated;
	}

	@Override
	public void update(Observable observable, Object data) 
	{
		// Only a Message carrying ACCOUNT_STATE_CHANGED_MESSAGE triggers a report; other
		// notifications are ignored.
		if(data != null && data instanceof Message)
		{
			Message message = (Message)data;
			if(message.obj != null)
			{
				// message.obj must be an EnvironmentStateInfo here, or the cast throws
				// ClassCastException.
				EnvironmentStateInfo stateInfo = (EnvironmentStateInfo)message.obj;
				if(EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE.equals(stateInfo.getEvent()))
				{
					Context ctx = stateInfo.getContext();
					updateAccountState(ctx);
				}
			}
		}
	}

	/**
	 * The JVM initializes this class on first access, so the instance is created lazily and once,
	 * even with concurrent callers.
	 */
	private static class InstanceHolder 
	{
		public static final AccountManager instance = new AccountManager();
	}
}
