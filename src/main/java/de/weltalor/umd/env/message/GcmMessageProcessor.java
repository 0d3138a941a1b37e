package de.weltalor.umd.env.message;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import de.weltalor.umd.R;
import de.weltalor.umd.accessory.sensor.AccessoryCommunicationManager;
import de.weltalor.umd.accessory.sensor.AccessoryStateListener;
import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.account.AccountProvider;
import de.weltalor.umd.activity.helper.ActivityHelper;
import de.weltalor.umd.telemetry.TimedJsonEntry;
import de.weltalor.umd.event.DeviceRegistration;
import de.weltalor.umd.communication.response.AsyncRestTask;
import de.weltalor.umd.communication.response.PushMessageResponseHandler;
import de.weltalor.umd.data.db.UmdDbAdapter;
import de.weltalor.umd.data.db.UmdDbDataAccessHelper;
import de.weltalor.umd.data.db.event.CorrelationIds;
import de.weltalor.umd.data.db.event.IdPairCorrelation;
import de.weltalor.umd.data.db.event.SensorEvent;
import de.weltalor.umd.data.db.event.UserAccount;
import de.weltalor.umd.platform.android.storage.preferences.AppSettings;
import de.weltalor.umd.platform.android.storage.preferences.PreferenceStore;
import de.weltalor.umd.framework.core.service.ServiceLocator;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateReporter;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.util.ObjectUtils;
import de.weltalor.umd.util.UserAccountStatus;
import de.weltalor.umd.util.UserAccountType;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * This class is implementation of {@link MessageProcessor}, handling the messages received
 * from the push channel and polling for push messages on background threads based on an
 * {@link ExecutorService}.
 * 
 * @see MessageProcessor
 */
public class GcmMessageProcessor implements MessageProcessor, Cloneable {
	private static final Short CODE_1 = (short) 1;
	
	private static final Short CODE_2 = (short) 2;
	
	public static final Short CODE_3 = (short) 3;
	
	/**
	 * Holder of singleton instance
	 */
	private static final class SingletonHolder {
		/**
		 * Singleton instance of {@link GcmMessageProcessor}
		 */
		public static final GcmMessageProcessor INSTANCE = new GcmMessageProcessor();
	}

	// class members

	/**
	 * Currently active {@link ExecutorService}.
	 */
	private ExecutorService executor;

	/**
	 * Map holding the last poll time per account login to softly spread polling load.
	 */
	private Map lastPolledTimes;

	/**
	 * Object for notifying the {@link EnvironmentStateReporter} about important changes and
	 * detected state changes. Used to allow dependency injection.
	 */
	private EnvironmentStateReporter stateNotifier;
	
	/**
	 * Listener notified about disconnects of the sensor.
	 * Used to allow dependency injection.
	 */
	private AccessoryStateListener sensor;
	
	/**
	 * {@link UserAccount} data source.
	 */
	private AccountProvider dataSource;
	
	/**
	 * {@link Random} number generator.
	 */
	private final Random random = new Random();

	// static methods

	/**
	 * Static method for getting a default instance of reporter (Singleton)
	 * @return default singleton instance of {@link GcmMessageProcessor}
	 */
	public static final GcmMessageProcessor getInstance() {
		// The holder class is loaded on first call, so the instance and its thread pool are
		// created lazily and only once.
		return SingletonHolder.INSTANCE;
	}

	// instance methods
	
	/**
	 * Default constructor. Keeps track of internal variable creation and dependency injection.
	 */
	protected GcmMessageProcessor() {
		this(EnvironmentStateMachine.getInstance(), AccessoryCommunicationManager.getInstance(), AccountManager.getInstance());
	}
	
	/**
	 * Constructor for dependency injection of interface objects (self)
	 * @param reporter state reporter
	 * @param sensor sensor state listener
	 * @param dataSource account data source
	 */
	protected GcmMessageProcessor(EnvironmentStateReporter reporter, AccessoryStateListener sensor,
			AccountProvider dataSource) {
        // With an unbounded queue, ThreadPoolExecutor never grows past its 3 core threads, so at
        // most 3 polls run at once and the rest wait in order.
        this.executor = new ThreadPoolExecutor(3, 6, 20, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
        this.lastPolledTimes = new HashMap();
        this.stateNotifier = reporter;
        this.sensor = sensor;
        this.dataSource = dataSource;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Cloning is refused so the holder's instance stays the only one created through
		// getInstance.
		throw new CloneNotSupportedException("Clone of the singleton not supported");
	}

	@Override
	public void schedulePolling(final Context context, final long sleep) {
		// No polling is scheduled without a context or while the overall state matches
		// INTERNATIONAL_POSITION. The check runs at scheduling time, not when the delayed task
		// starts.
		if(context != null && !EnvironmentStateEvent.matches(stateNotifier.getOverallState(),
				EnvironmentStateEvent.INTERNATIONAL_POSITION)) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						if(sleep > 0) {
							Logger.verbose("GcmMessageProcessor", "Sleeping " +sleep+ "ms before polling push messages!");
							Thread.sleep(sleep);
						}
						pollMessages(context);
					} catch (Exception ex) {
						Logger.errorWithThrowable("GcmMessageProcessor", ex.getMessage(), ex);
					}
				}
			});
		}
	}

	@Override
	public boolean processMessage(Context context, PushMessage msg) {
		boolean processed;
		
		// msg must not be null. A switch on a null enum throws NullPointerException before any
		// handler's own null check.
		switch(msg.getType()) {
			case NEW_CAR_LICENSE_PLATE:
				processed = handleNewLicensePlate(context, msg);
				break;
			case NEW_VERSION:
				processed = handleNewVersion(context, msg);
				break;
			case GENERAL_ANNOUNCEMENT:
				processed = handleGeneralAnnouncement(context, msg);
				break;
			case GUEST_ACCOUNT_DELETED:
				processed = handleGuestAccountDeleted(context, msg);
				break;
			case ACCOUNT_LOCKED:
				processed = handleAccountLocked(context, msg);
				break;
			case ACCOUNT_UNLOCKED:
				processed = handleAccountUnlocked(context, msg);
				break;
			case ACCOUNT_DEACTIVATED:
				processed = handleAccountDeactivated(context, msg);
				break;
			default:
				processed = false;
				break;
		}
		return processed;
	}
	
	protected UserAccount selectPollUser(Context context) {
		UserAccount account = UmdDbDataAccessHelper.findCurrentUserAccount(context); // read active account
		// Poll user priority: the current account unless DEACTIVE, then a NOT_VALID_YET account,
		// then a locked account not polled in the last minute.
		if (account != null && account.getStatus() != UserAccountStatus.DEACTIVE) {
			account.setPhoneNumber(PreferenceStore.getPhoneNumber(account.getUserAccountId().intValue()));
		} else {
			// try no valid accounts to poll
			account = UmdDbDataAccessHelper.findUserAccountByStatus(context, UserAccountStatus.NOT_VALID_YET);
			if(account == null) {
				account = pickUnpolledUser(UmdDbDataAccessHelper.listUserAccountsByStatuses(
						context, UserAccountStatus.IN_REGISTRATION_LOCKED,
							UserAccountStatus.NOT_VALID_YET_LOCKED,
							UserAccountStatus.ACTIVE_LOCKED), lastPolledTimes);
			}
		}
		return account;
	}
	
	protected synchronized UserAccount pickUnpolledUser(List accounts, Map lastPolledTimes) {
		UserAccount pick = null;
		try {
			if(accounts != null) {
				long currTime = System.currentTimeMillis();
				// Takes the first account with a login that has not been picked within the last
				// 60000 ms. The pick time is stored at once, so the next call within a minute
				// moves on to another account.
				for (int i = 0; i < accounts.size() && pick == null; i++) {
					UserAccount user = (UserAccount) accounts.get(i);
					if(user != null && user.getLogin() != null) {
						if(lastPolledTimes.containsKey(user.getLogin())) {
							// Math.abs also allows a pick when the stored time lies ahead of the
							// clock by more than a minute, for example after the clock was set
							// back.
							if(Math.abs(currTime - ((Long)lastPolledTimes.get(user.getLogin())).longValue()) > 60000L) {
								lastPolledTimes.put(user.getLogin(), currTime);
								pick = user;
							}
						} else {
							lastPolledTimes.put(user.getLogin(), currTime);
							pick = user;
						}
					}
				}
			}
		} catch(Exception ex) {
			Logger.info("GcmMessageProcessor", ex.getMessage());
		}
		return pick;
	}
	
	protected DeviceRegistration createPollRequest(UserAccount account) throws JSONException {
	    DeviceRegistration req = null;
	    if(account != null) {
	    	DeviceRegistration.DeviceRegistrationBuilder builder = new DeviceRegistration.DeviceRegistrationBuilder();
	    	// The login and the account's stored security token are sent as account id and security
	    	// token. The timestamp is read per account id, so each account resumes from its own last message.
	    	builder.setAccountId(account.getLogin());
	    	builder.setSecurityToken(PreferenceStore.getSecurityToken(account.getUserAccountId().intValue()));
	    	builder.setAppDeviceId(PreferenceStore.getAppDeviceId());
	    	builder.withLastTimestamp(PreferenceStore.getLastMessageTimestamp(account.getUserAccountId().intValue()));
	    	req = builder.build();
	    }
	    return req;
	}
	
	protected void sendPollRequest(Context context, DeviceRegistration req, UserAccount forUser) throws MalformedURLException {
	      // The handler is bound to the polled user, so responses are applied to that account even
	      // if the active account changes meanwhile.
	      PushMessageResponseHandler handler = new PushMessageResponseHandler(context, forUser);
	      AsyncRestTask.AsyncRestRequestBuilder builder = new AsyncRestTask.AsyncRestRequestBuilder(context);
      	  builder.setShowProgress(false);
      	  builder.setUrl(context.getString(R.string.uri_get_push_messages));
          builder.setResponseHandler(handler);
	      builder.build().execute(new TimedJsonEntry[] { req });
	}
	
	/**
	 * Method for notifying the user (returning to active screen) of account switch.
	 * Activates the given account, shows a notification and reports its
	 * CURRENT_USER_IS_(IN)ACTIVE state with a USER_CHANGED event.
	 * @param context application context
	 * @param processed any processed user
	 * @param msgId message ID for the notification text
	 * @param editUser account switched to
	 */
	protected void notifyAccountSwitched(Context context, UserAccount processed,
		int msgId, UserAccount editUser) {
		// Does nothing when no account to switch to exists; the active account id then stays
		// unchanged.
		if(editUser != null) {
			AppSettings.getInstance().setActiveAccountId(editUser.getUserAccountId().intValue());
			ServiceLocator.instance.getNotificationHelper().showAccountNotification(context, 
					context.getString(R.string.account_switched_header), 
					String.format(context.getString(msgId), editUser.getEmail()));
			stateNotifier.reportEvents(context, editUser.getStatus() == UserAccountStatus.ACTIVE
					? EnvironmentStateEvent.CURRENT_USER_IS_ACTIVE : EnvironmentStateEvent.CURRENT_USER_IS_INACTIVE,
					EnvironmentStateEvent.USER_CHANGED);
		}
	}
	
	/**
	 * Checks, whether the given processed user is the active one and notifies
	 * the user about the new active user.
	 * @param context application context
	 * @param editUser already persisted user
	 * @param msgId message ID for active user
	 */
	protected void notifyIfActive(Context context, UserAccount editUser, int msgId) {
		if(editUser != null && editUser.getUserAccountId() != null) {
			// Compares by id with a null-safe equals. The account switched to is whatever
			// AccountManager returns as current, not editUser.
			if(ObjectUtils.equalsSafe(AppSettings.getInstance().getActiveAccountId(),
			editUser.getUserAccountId())) { // processed user was the active one
				notifyAccountSwitched(context, editUser, msgId, AccountManager.getInstance().getCurrentAccount(context));
			}
		}
	}
	
	public void scheduleRandomPoll(Context context) {
		// Calculate random time below 15 minutes to delay push message processing.
		// Returns immediately after scheduling on executor service
		schedulePolling(context, (random.nextInt(15))*60*1000); //between 0 and 14 minutes
	}

	protected void pollMessages(Context context) throws MalformedURLException, JSONException {
		UserAccount account = selectPollUser(context);
		// account is non-null here, so createPollRequest always returns a request.
		if(account != null) sendPollRequest(context, createPollRequest(account), account);
		else Logger.debug("GcmMessageProcessor", "No valid poll user...");
	}
	
	/**
	 * DIRECT_ANNOUNCEMENT shows its notification and then falls through into default, so it
	 * returns false. The case order matters: any case added above default also falls into it
	 * unless it ends with break.
	 */
	public boolean dispatchMessage(final Context context, PushMessage msg) {
		boolean processed;
		switch(msg.getType()) {
			// Unlike processMessage, license plate, version and general announcement messages are
			// not handled here directly; they only schedule a poll.
			case DIRECT_ANNOUNCEMENT: // immediately show Android notification
				ServiceLocator.instance.getNotificationHelper().showInfoNotification(context, msg.getTitle(), msg.getText());
			default:
				processed = false;
				break;
			case NEW_CAR_LICENSE_PLATE:
			case RELOAD_FROM_SERVER:
				// Fixed 5000 ms delay for server-driven reloads, whereas version and general
				// announcements use the random delay below.
				schedulePolling(context, 5000L); // schedule after 5 sec
				processed = true;
				break;
			case NEW_VERSION:
			case GENERAL_ANNOUNCEMENT: // push to executor for delayed processing
				scheduleRandomPoll(context);
				processed = true;
				break;
			case GUEST_ACCOUNT_DELETED:
				processed = handleGuestAccountDeleted(context, msg);
				break;
			case ACCOUNT_LOCKED:
				processed = handleAccountLocked(context, msg);
				break;
			case ACCOUNT_UNLOCKED:
				processed = handleAccountUnlocked(context, msg);
				break;
			case ACCOUNT_DEACTIVATED:
				processed = handleAccountDeactivated(context, msg);
				break;
		}
		return processed;
	}
	
	/**
	 * Handles the new version event by storing the required app version, showing
	 * a notification to the user and reporting the required update.
	 * @param context application context
	 * @param msg push message forced version update
	 * @return <code>false</code> if the message carries no version
	 */
	private boolean handleNewVersion(Context context, PushMessage msg) {
		boolean processed = true;
		if(msg != null && msg.getVersion() != null) {
			PackageInfo appInfo = ActivityHelper.getAppPackageInfo(context);
			// The version is stored and reported only when the installed versionCode is lower. An
			// equal or newer app, or missing package info, still returns true.
			if(appInfo != null && appInfo.versionCode < msg.getVersion().intValue()) {
				// persist new server version
				AppSettings.getInstance().setRequiredAppVersion(msg.getVersion().intValue());
				// notify user about new app version
				ServiceLocator.instance.getNotificationHelper().showUpdateNotification(context, context.getString(R.string.push_new_app_version_header), 
						String.format(context.getString(R.string.push_new_app_version_message), String.valueOf(msg.getVersion())));
				// notify usual state reporter
				stateNotifier.reportEvent(context, EnvironmentStateEvent.APP_UPDATE_IS_REQUIRED);
			}
		} else processed = false;
		return processed;
	}
	
	/**
	 * Change the car license data of a user and notify user about this
	 * @param context application context
	 * @param msg push message with new car license
	 * @return <code>false</code> if the message is missing or the update failed
	 */
	private final boolean handleNewLicensePlate(Context context, PushMessage msg) {
		boolean processed = false;
		if(msg != null) {
			processed = true;
			UserAccount editUser = UmdDbDataAccessHelper.findUserAccountByName(context, msg.getAccountName());
	        // Nothing changes when the plate equals the value from getEmail. A user that is not
	        // found also leaves processed true.
	        if(editUser != null && !ObjectUtils.equalsSafe(msg.getLicensePlate(), editUser.getEmail())) {
	        	editUser.setPassword(ActivityHelper.normalizeRegistrationMark(msg.getLicensePlate()));
	        	// Only an update that changes at least one row triggers the notification and the
	        	// event; otherwise the result is false.
	        	if(UmdDbAdapter.getInstance(context).getAccountAccess().update(editUser) > 0) {
	        		ServiceLocator.instance.getNotificationHelper().showAccountNotification(context, context.getString(R.string.push_new_license_plate_header), 
	        				String.format(context.getString(R.string.push_new_license_plate_message), editUser.getEmail()));
	        		stateNotifier.reportEvent(context, EnvironmentStateEvent.ACCOUNT_DATA_CHANGED_MESSAGE);
	        	} else processed = false;
	        }
		}
		return processed;
	}
	
	/**
	 * Delete or deactivate the guest account matching the user
	 * of the push message
	 * @param context application context
	 * @param msg incoming push message of type GUEST_ACCOUNT_DELETED
	 */
	private boolean handleGuestAccountDeleted(Context context, PushMessage msg) {
		boolean processed = false;
		if(msg != null) {
			UserAccount account = UmdDbDataAccessHelper.findUserAccountByName(context, msg.getAccountName());
			if(account != null) {
				Bundle extras = new Bundle();
				// For an unknown account type, processed stays false, yet the notification, the
				// state event and the active-user check still run.
				if (account.getType() == UserAccountType.GUEST) {
					processed = deleteGuestAccount(context, msg, account);
					ServiceLocator.instance.getNotificationHelper().showAccountNotification(context, context.getString(R.string.push_guest_account_deleted_header), 
							String.format(context.getString(R.string.push_guest_account_deleted_message), account.getEmail()));
				} else if (account.getType() == UserAccountType.CREATED_GUEST) {
					processed = deactivateAccount(context, msg, account);
					ServiceLocator.instance.getNotificationHelper().showAccountNotification(context, context.getString(R.string.push_guest_account_deleted_header), 
							String.format(context.getString(R.string.push_created_guest_account_deleted_message), account.getNote()));
				} else {
					Logger.info("GcmMessageProcessor", String.format("Unknown user type to delete: %s", account.getType())); 
					ServiceLocator.instance.getNotificationHelper().showAccountNotification(context, context.getString(R.string.push_guest_account_deleted_header), 
							String.format(context.getString(R.string.push_unknown_guest_account_type_deleted_message), account.getEmail()));
				}
				EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE);
				// Runs after the status change, so the account switch only happens when the
				// affected account is the one set active in AppSettings.
				notifyIfActive(context, account, R.string.account_switched_deactivated); // delete notification almost like deactivation
			}
		}
		return processed;
	}
	
	private boolean deactivateAccount(Context context, PushMessage msg, UserAccount account) {
		boolean processed = false;
		if (context != null && msg != null && account != null) {
			CorrelationIds pair = createRecord(context, account);
			// The correlation is removed only when sensor data exists for the account's group
			// account. Deactivation happens either way.
			if (pair != null) {
				UmdDbAdapter.getInstance(context).getSensorActionAccess().delete(pair);
			}
			account.setStatus(UserAccountStatus.DEACTIVE);
			processed = 0 < UmdDbAdapter.getInstance(context).getAccountAccess().updateStatus(account); //deactivate account
		}
		return processed;
	}

	private boolean deleteGuestAccount(Context context, PushMessage msg,
			UserAccount account) {
		// deactivates the guest account and removes its sensor data
		account.setStatus(UserAccountStatus.DEACTIVE);
		// Sensor data is deleted whether or not the status update changed a row; the return value
		// reflects only the update.
		boolean processed = 0 < UmdDbAdapter.getInstance(context).getAccountAccess().updateStatus(account); //deactivate account
		UmdDbAdapter.getInstance(context).getSensorAccess().deleteSensorData(account); //delete account sensor data packets
		// The sensor is told about the disconnect only when the account being removed is the
		// current one.
		if(dataSource.matchesAccount(context, account)) sensor.onDisconnected2(); // notify focused disconnect
		return processed;
	}
	
	private CorrelationIds createRecord(Context context, UserAccount account) {
		// The sensor data is looked up through the group account id, and the pair links this
		// account's id to that data's emergency event id.
		SensorEvent data = UmdDbDataAccessHelper.findSensorData(context,
				UmdDbDataAccessHelper.findUserAccountById(context, account.getUserAccountGroupId()));
		IdPairCorrelation record;
		if (data != null) {
			IdPairCorrelation.IdPairCorrelationBuilder builder = new IdPairCorrelation.IdPairCorrelationBuilder();
			builder.withSecondId(data.getEmergencyEventId());
			builder.withFirstId(account.getUserAccountId());
			record = builder.build();
		} else {
			record = null;
		}
		return record;
	}

	/**
	 * Handle lock of account by marking it locked and notifying the user
	 * @param context application context
	 * @param msg incoming push message of type ACCOUNT_LOCKED
	 * @return <code>true</code> if the account is locked or was already locked
	 */
	private final boolean handleAccountLocked(Context context, PushMessage msg) {
		boolean locked = false;
		if(msg != null) {
			UserAccount editUser = UmdDbDataAccessHelper.findUserAccountByName(context, msg.getAccountName());
			if(editUser != null && editUser.getStatus() != null) {
				// The status is treated as a bit set. OR adds LOCKED and keeps the other bits, so
				// fromValue must accept the combined value.
				if((editUser.getStatus().getValue()&UserAccountStatus.LOCKED.getValue()) != UserAccountStatus.LOCKED.getValue()) {
				    editUser.setStatus(UserAccountStatus.fromValue(
				    		editUser.getStatus().getValue()|UserAccountStatus.LOCKED.getValue()));
		        	if(UmdDbAdapter.getInstance(context).getAccountAccess().updateStatus(editUser) > 0) {
		        		ServiceLocator.instance.getNotificationHelper().showAccountNotification(context, 
		        				context.getString(R.string.push_account_locked_header), 
		          			   	String.format(context.getString(R.string.push_account_locked_message), editUser.getEmail()));
		        		EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE);
		        		if(dataSource.matchesAccount(context, editUser)) sensor.onDisconnected2(); // notify focused disconnect
		        		notifyIfActive(context, editUser, R.string.account_switched_locked);
		        		locked = true;
		        	}
				} else locked = true; // already locked
			} else Logger.info("GcmMessageProcessor", String.format("Account lock for unknown user: %s", msg.getAccountName()));
		}
		return locked;
	}
	
	/**
	 * Handle unlock of account by removing the lock and notifying the user
	 * @param context application context
	 * @param msg incoming push message of type ACCOUNT_UNLOCKED
	 * @return <code>true</code> if the account is unlocked or was already unlocked
	 */
	private final boolean handleAccountUnlocked(Context context, PushMessage msg) {
		boolean processed = false;
		// Captured before any status change, so it records whether an account was available before
		// this unlock. Only then does an unlocked ACTIVE user become the active account.
		boolean notUnlocked = AccountManager.getInstance().getAccount(context) == null;
		if(msg != null && context != null && stateNotifier != null) {
			UserAccount editUser = UmdDbDataAccessHelper.findUserAccountByName(context, msg.getAccountName());
			if(editUser != null && editUser.getStatus() != null) {
				if((editUser.getStatus().getValue()&UserAccountStatus.LOCKED.getValue()) == UserAccountStatus.LOCKED.getValue()) {
				    editUser.setStatus(UserAccountStatus.fromValue(
				    		editUser.getStatus().getValue()^UserAccountStatus.LOCKED.getValue()));
				    if(UmdDbAdapter.getInstance(context).getAccountAccess().updateStatus(editUser) > 0) {
				    	// Checks the status after the LOCKED bit was cleared. The user is switched
				    	// to only when the remaining status has the ACTIVE bit.
				    	if((editUser.getStatus().getValue()&UserAccountStatus.ACTIVE.getValue()) == UserAccountStatus.ACTIVE.getValue()
				    		&& notUnlocked) AppSettings.getInstance()
				    			.setActiveAccountId(editUser.getUserAccountId().intValue()); //switch on momently unlocked user
		        		ServiceLocator.instance.getNotificationHelper().showAccountNotification(context, context.getString(R.string.push_account_unlocked_header), 
		        				String.format(context.getString(R.string.push_account_unlocked_message), editUser.getEmail()));
		        		EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE);
				    } else {
				    	return processed;
				    }
				    processed = true;
				} else processed = true; // already unlocked
			} else Logger.info("GcmMessageProcessor", String.format("Account unlock for unknown user: %s", msg.getAccountName()));
		}
		return processed;
	}
	
	/*
	 * Deactivates the user account, notifies the user with a message depending on code 1 or 2
	 * and deletes the account sensor data.
	 */
	private boolean handleAccountDeactivated(Context context, PushMessage msg) {
        boolean processed = false;
		if (msg != null && context != null && stateNotifier != null) {
			UserAccount editUser = UmdDbDataAccessHelper.findUserAccountByName(context, msg.getAccountName());
			if (editUser != null && editUser.getStatus() != null) {
				// An account that is already DEACTIVE counts as processed, with no notification
				// and no data deletion.
				if(editUser.getStatus() != UserAccountStatus.DEACTIVE){
					editUser.setStatus(UserAccountStatus.DEACTIVE); //deactivate account
					if (UmdDbAdapter.getInstance(context).getAccountAccess().updateStatus(editUser) > 0) {	
						int msgId;
						// equals is called on the constants, so a null code safely falls through
						// to the unknown-code text.
						if (CODE_1.equals(msg.getCode())) {
							msgId = R.string.push_account_deactivated_message_code1;
						} else if (CODE_2.equals(msg.getCode())) {
							msgId = R.string.push_account_deactivated_message_code2;
						} else {
							msgId = R.string.push_account_deactivated_message_code_unknown;
						}
						ServiceLocator.instance.getNotificationHelper().showAccountNotification(context, 
		        				context.getString(R.string.push_account_deactivated_header),
		        				String.format(context.getString(msgId), editUser.getEmail()));
						EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE);
						if(dataSource.matchesAccount(context, editUser)) {
							sensor.onDisconnected2(); // notify focused disconnect
						}
						notifyIfActive(context, editUser, R.string.account_switched_deactivated);
						//delete account sensor data packets 
						UmdDbAdapter.getInstance(context).getSensorAccess().deleteSensorData(editUser);
					} else {
						// A failed status update returns false at once, skipping notification,
						// event and deletion.
						return processed;
					}
				}
				processed = true;
			} else Logger.info("GcmMessageProcessor", String.format("Account deactivation for unknown user: %s", msg.getAccountName()));
		}
		return processed;
	}
	
	private boolean handleGeneralAnnouncement(Context context, PushMessage msg) {
		boolean processed = false;
		if (msg != null) {
			PackageInfo appInfo = null;
			boolean targetsCurrentApp = true;
			if (msg.getVersion() != null
					&& (appInfo = ActivityHelper.getAppPackageInfo(context)) != null) {
				// The message version acts as an upper bound. With app versionCode 12 and message
				// version 10 nothing is shown but the message still counts as processed. Without a
				// version, or without package info, it is always shown.
				targetsCurrentApp = appInfo.versionCode <= msg.getVersion()
						.intValue();
				if (!targetsCurrentApp) {
					processed = true;
				}
			}
			if (targetsCurrentApp) {
				// show announcement notification
				ServiceLocator.instance.getNotificationHelper().showInfoNotification(
						context, msg.getTitle(), msg.getText());
				processed = true;
			}
		}
		return processed;
	}
}
