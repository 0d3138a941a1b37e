package de.weltalor.umd.statehandler;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.account.AccountProvider;
import de.weltalor.umd.activity.helper.ActivityHelper;
import de.weltalor.umd.activity.helper.AndroidHelper;
import de.weltalor.umd.data.db.event.UserAccount;
import de.weltalor.umd.env.BatteryMonitor;
import de.weltalor.umd.env.HeadsetEnvironmentAnalyzer;
import de.weltalor.umd.env.country.CountryIdentifier;
import de.weltalor.umd.env.platform.LocationControl;
import de.weltalor.umd.env.platform.LocationControlImpl;
import de.weltalor.umd.env.platform.TelephonyControl;
import de.weltalor.umd.env.platform.TelephonyControlImpl;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.layer.model.sharedPreferences.MobileNumberValidationState;
import de.weltalor.umd.util.ObjectUtils;
import de.weltalor.umd.util.UserAccountStatus;
import de.weltalor.umd.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link AsyncTask} to determine every state of the app in the background.
 */
public class StateDeterminationTask extends AsyncTask<Void, Void, EnvironmentStateEvent[]> {

	/**
	 * Null is tolerated here: computeStates then returns null and nothing is published.
	 */
	private final Context context;
	
	private final AccountProvider accountProvider;

	/*************************************************************************/

	/**
	 * Creates the task with the default account provider.
	 * 
	 * @param context the application context to use
	 */
	public StateDeterminationTask(final Context context) {
		// Uses the AccountManager singleton as the account source.
		this(context, AccountManager.getInstance());
	}

	/**
	 * Default constructor.
	 * 
	 * @param context the application context to use
	 * @param provider the account provider to use
	 */
	public StateDeterminationTask(final Context context, final AccountProvider provider) {
		super();
		this.context = context;
		this.accountProvider = provider;
	}

	/**
	 * @return the state, which indicates the actual data connection status.
	 */
	@SuppressWarnings("deprecation")
	private EnvironmentStateEvent getDataConnectionState(final ConnectivityManager connectivityManager) {
		// Starts as inactive, so a failure in the network query reports no data connection.
		EnvironmentStateEvent state = EnvironmentStateEvent.DATA_CONNECTION_INACTIVE;
		try {

			final NetworkInfo.State primaryNetworkState = ActivityHelper.getPrimaryNetworkState(connectivityManager);
			final NetworkInfo.State secondaryNetworkState = ActivityHelper.getSecondaryNetworkState(connectivityManager);
			
			// A network that is still connecting counts as active. Either the primary or the
			// secondary network is enough.
			if ((primaryNetworkState != null && (primaryNetworkState == NetworkInfo.State.CONNECTED || primaryNetworkState == NetworkInfo.State.CONNECTING)) ||
				(secondaryNetworkState != null && (secondaryNetworkState == NetworkInfo.State.CONNECTED || secondaryNetworkState == NetworkInfo.State.CONNECTING)))
			{
				state = EnvironmentStateEvent.DATA_CONNECTION_ACTIVE;
			}
		} catch (Exception e) {
			Logger.errorWithThrowable("AsyncStateDetermination", e.getMessage(), e);
		}
		return state;
	}

	/**
	 * Shows a notification for new app versions and reports that an app update is required.
	 * 
	 * @param context Context.
	 */
	private void notifyNewAppVersion(final Context context) {
		// Checked again here, separately from getAppUpdateState, so the notification and the state
		// list each query on their own.
		final boolean isUpdateAvailable = ActivityHelper.isUpdateAvailable(context);	
		
		if (isUpdateAvailable) {
			try {
				String msg = context.getString(R.string.push_new_app_version_header);
				String text = context.getString(R.string.push_new_app_version_message);
				
				// The version number is inserted into the message text through String.format as a
				// string.
				de.weltalor.umd.framework.core.service.ServiceLocator.instance.getNotificationHelper().showUpdateNotification(
						context, 
						msg, 
						String.format(
								text,
								String.valueOf(ServiceLocator.INSTANCE.getData().getAvailableAppVersion())));
				
				// Reported directly to the state machine, in addition to the state included in the
				// result array.
				EnvironmentStateMachine.getInstance().reportEvent(
						context, 
						EnvironmentStateEvent.APP_UPDATE_IS_REQUIRED);

			} catch (Exception e) {
				Logger.error("AsyncStateDetermination", e.getMessage());
			}
		}
	}

	/**
	 * Stores the mobile number state without its in-validation flag.
	 * 
	 * @param context The application context.
	 */
	private void syncMobileNumberState(final Context context) {	
		final ServiceLocator serviceLocator = ServiceLocator.INSTANCE;

		final MobileNumberValidationState expectedState = serviceLocator.getData().getMobileNumberValidationState();

		// Writes back the stored state without the in-validation flag. This runs after
		// getPhoneNumberState has read the state.
		serviceLocator.getData().setMobileNumberValidationState(expectedState.withoutInValidationFlag());
	}

	/**
	 * @return the state, which indicates the Bluetooth status. Is entered Bluetooth enabled in the device,
	 *         the status is true, otherwise not.
	 */
	protected final EnvironmentStateEvent getBluetoothState() {
		// Queried through the ServiceLocator rather than through the context passed to the task.
		return ServiceLocator.INSTANCE.getBluetoothService().isEnabled() ? 
				EnvironmentStateEvent.BLUETOOTH_ENABLED : 
				EnvironmentStateEvent.BLUETOOTH_DISABLED;
	}

	/**
	 * @param context Context (must not be null)
	 * @return the state, which indicates the airplane mode. Is entered the device in the airplane mode,
	 *         so the state is true, otherwise false.
	 */
	protected final EnvironmentStateEvent getAirplaneModeState(final Context context) {

		return (AndroidHelper.isAirplaneModeOn(context))
			? EnvironmentStateEvent.AIRPLANE_MODE_ENABLED
			: EnvironmentStateEvent.AIRPLANE_MODE_DISABLED;
	}

	/**
	 * @param locationControl a {@link LocationControl} to query the GPS provider.
	 * @return the state of GPS Receiver. If activated the GPS receiver on the device the state is
	 *         true, otherwise false.
	 */
	protected final EnvironmentStateEvent getGpsState(final LocationControl locationControl) {
		// A null control counts as GPS disabled.
		return (locationControl != null && locationControl.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
				? EnvironmentStateEvent.GPS_LOCATION_ENABLED 
				: EnvironmentStateEvent.GPS_LOCATION_DISABLED;
	}

	/*************************************************************************/

	@Override
	protected EnvironmentStateEvent[] doInBackground(Void... params) {
		// Runs on a background thread. The result goes to onPostExecute on the main thread.
		return computeStates(params);
	}

	/**
	 * @param telephonyControl a {@link TelephonyControl} to query the SIM state.
	 * @return the sim state
	 */
	protected final EnvironmentStateEvent getSimState(final TelephonyControl telephonyControl) {
		// Only SIM_STATE_READY counts as valid. Every other SIM state, or a null control, gives
		// SIM_INVALID.
		return (telephonyControl != null && 
				telephonyControl.getSimState() == TelephonyManager.SIM_STATE_READY) 
				? EnvironmentStateEvent.SIM_VALID
				: EnvironmentStateEvent.SIM_INVALID;
	}

	protected void publishResults(final EnvironmentStateEvent[] result) {
		super.onPostExecute(result);
		// Null comes from computeStates when there is no context. In that case nothing is
		// dispatched.
		if (result != null && result.length > 0) {
			// The number change is handled before the events are processed by the state machine.
			if (ObjectUtils.containsValue(EnvironmentStateEvent.MOBILE_NUMBER_CHANGED, result)) {
				de.weltalor.umd.framework.core.service.ServiceLocator.instance.getNotificationHelper().handleMobileNumberChanged(context);
			}
			EnvironmentStateMachine.getInstance().processEvents(context, null, result);

		}
	}

	/**
	 * Determine initial environmental state that can not be detected or received automatically.
	 * 
	 * @return the determined states, or {@code null} if there is no context.
	 */
	@SuppressWarnings("deprecation")
	protected EnvironmentStateEvent[] computeStates(Void... params) {
		EnvironmentStateEvent[] result = null;

		Context currentContext = this.context;
		// Without a context, none of the checks, side effects or notifications run.
		if (currentContext != null) {
			checkBatteryState(currentContext);
			// Connects the headset proxy as a side effect of determining the state.
			HeadsetEnvironmentAnalyzer.getInstance().connectHeadsetProxy(currentContext);
			final TelephonyControl telephonyControl = new TelephonyControlImpl(currentContext);

			final ConnectivityManager connectivityManager = (ConnectivityManager) currentContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			final LocationControlImpl locationControl = new LocationControlImpl(currentContext);

			List<EnvironmentStateEvent> states = new ArrayList<>();

			// Must run before getPhoneNumberState. A detected change resets validation to UNKNOWN,
			// so the same pass reports PHONE_NUMBER_NOT_VALIDATED.
			final EnvironmentStateEvent mobileNumberChanged = getMobileNumberState(currentContext);

			// Only present when a change was detected. All other entries are always added.
			if (mobileNumberChanged != null) {
				states.add(mobileNumberChanged);
			}

			states.add(getAppUpdateState(currentContext));
			states.add(getUserAccountState(currentContext));
			states.add(getPhoneNumberState(currentContext));

			states.add(getAirplaneModeState(currentContext));
			states.add(getSimState(telephonyControl));
			states.add(getBluetoothState());
			states.add(getDataConnectionState(connectivityManager));
			states.add(getGpsState(locationControl));

			// Side effects that follow the collection of states; they are not part of the returned
			// array.
			CountryIdentifier.getInstance().onProviderChanged(currentContext);
			notifyNewAppVersion(currentContext);

			// Runs last, after the phone number state has already been read from the stored value.
			syncMobileNumberState(currentContext);

			result = states.toArray(new EnvironmentStateEvent[states.size()]);
		}		
		return result;
	}

	/**
	 * Gets the current battery state and charging status and passes it to a {@link BatteryMonitor}.
	 */
	protected final void checkBatteryState(Context context) {
		final BatteryMonitor monitor = new BatteryMonitor();
		
		final Context appContext = context.getApplicationContext();
		
		// A null receiver registers nothing and returns the last sticky battery broadcast, which
		// may be null.
		final Intent batteryStatus = appContext.registerReceiver(
			null,
			new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		// Feeds the current battery status through the same monitor logic used for live
		// broadcasts.
		monitor.onReceive(context, batteryStatus);

	}

	/**
	 * If the mobile number may have changed, set the {@link EnvironmentStateEvent#MOBILE_NUMBER_CHANGED} state and set the state to {@link de.weltalor.umd.layer.model.sharedPreferences.MobileNumberValidationState#UNKNOWN MobileNumberValidationState.UNKNOWN}.
	 * 
	 * @param context Context.
	 * 
	 * @return The {@link EnvironmentStateEvent} for mobile number changes, or {@code null}, if no
	 *         event occurred.
	 */
	protected final EnvironmentStateEvent getMobileNumberState(final Context context) {
		// A null context never reports a change.
		final EnvironmentStateEvent event = (context != null && 
				de.weltalor.umd.framework.core.service.ServiceLocator.instance.getConnectivityChecker().hasMobileNumberChanged(context))
			? EnvironmentStateEvent.MOBILE_NUMBER_CHANGED
			: null;
		
		if (event == EnvironmentStateEvent.MOBILE_NUMBER_CHANGED) {
			// If storing UNKNOWN fails, the change event is still returned.
			try {
				ServiceLocator.INSTANCE.getData().setMobileNumberValidationState(MobileNumberValidationState.UNKNOWN);
			} catch (Exception e) {
				Logger.error("AsyncStateDetermination", e.getMessage());
			}
		}
		
		return event;
	}

	/**
	 * @param context the used context
	 *
	 * @return the state, which indicates whether an app update is required
	 */
	protected final EnvironmentStateEvent getAppUpdateState(final Context context) {

		return (context != null && ActivityHelper.isUpdateAvailable(context))
			? EnvironmentStateEvent.APP_UPDATE_IS_REQUIRED
			: EnvironmentStateEvent.APP_UPDATE_IS_NOT_REQUIRED;
	}

	/**
	 * @param context the used context
	 *
	 * @return the state, which indicates, whether the mobile number has been validated or not.
	 */
	protected final EnvironmentStateEvent getPhoneNumberState(final Context context) {
		EnvironmentStateEvent state = null;
		try {
			
			MobileNumberValidationState validationState = ServiceLocator.INSTANCE.getData().getMobileNumberValidationState();
			// A number already verified but being validated again still counts as validated.
			if (validationState == MobileNumberValidationState.VERIFIED
				|| validationState == MobileNumberValidationState.VERIFIED_IN_VALIDATION)
			{
				state = EnvironmentStateEvent.PHONE_NUMBER_VALIDATED;
			} else {
				state = EnvironmentStateEvent.PHONE_NUMBER_NOT_VALIDATED;
			}
		} catch (Exception e) {
			// Any failure to read the stored state is reported as not validated.
			state = EnvironmentStateEvent.PHONE_NUMBER_NOT_VALIDATED;
			Logger.error("AsyncStateDetermination", e.getMessage());
		}
		return state;
	}

	/**
	 * @return the state, which is true if an account and if this account is activated.
	 */
	protected final EnvironmentStateEvent getUserAccountState(final Context context) {
		final UserAccount account = this.accountProvider.getAccount(context);

		// A missing account, or one with any status other than ACTIVE, gives
		// CURRENT_USER_IS_INACTIVE.
		return ((account != null) && (account.getStatus() == UserAccountStatus.ACTIVE))
			? EnvironmentStateEvent.CURRENT_USER_IS_ACTIVE
			: EnvironmentStateEvent.CURRENT_USER_IS_INACTIVE;
	}


	@Override
	protected void onPostExecute(EnvironmentStateEvent[] result) {
		publishResults(result);
	}

}
