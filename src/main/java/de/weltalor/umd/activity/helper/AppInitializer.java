/*
 * Runs the app's one-time startup as a process-wide singleton. initialize, guarded by the started
 * flag, bumps the start counter, migrates preferences, loads supported countries, runs the state
 * determination task and the socket factory prefetch, then starts InitializationThread. That
 * thread registers state observers, starts report sync, builds the environment, starts message
 * polling and the state monitor, and finally marks the application initialized. startSensorService
 * separately starts the foreground sensor service once, and only with full activation and location
 * permission. restart reuses the thread object created by initialize to resend the push reference,
 * so initialize must run first.
 */
package de.weltalor.umd.activity.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.core.content.ContextCompat;

import de.weltalor.umd.R;
import de.weltalor.umd.event.ClientInfoMessage;
import de.weltalor.umd.telemetry.SensorInfo.SensorInfoBuilder;
import de.weltalor.umd.telemetry.TimedJsonEntry;
import de.weltalor.umd.poll.PollThread;
import de.weltalor.umd.communication.response.AsyncRestTask;
import de.weltalor.umd.communication.response.UpdatePushReferenceResponseHandler;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.migration.PreferencesMigrator;
import de.weltalor.umd.process.pushupdate.callback.PushReferenceCallback;
import de.weltalor.umd.data.db.UmdDbDataAccessHelper;
import de.weltalor.umd.data.db.event.SensorEvent;
import de.weltalor.umd.data.db.event.UserAccount;
import de.weltalor.umd.env.AbstractLocationGuardian;
import de.weltalor.umd.env.GuardianFactory;
import de.weltalor.umd.env.country.CountryIdentifier;
import de.weltalor.umd.env.message.GcmMessageProcessor;
import de.weltalor.umd.env.platform.TelephonyControlImpl;
import de.weltalor.umd.layer.app.UMDApplication;
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState;
import de.weltalor.umd.ssl.SslFactoryProvider;
import de.weltalor.umd.g.state.EnvironmentStateNotifier;
import de.weltalor.umd.service.DelayedAppStartService;
import de.weltalor.umd.service.SensorBackgroundService;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.StateDeterminationTask;
import de.weltalor.umd.statehandler.StatePollThread;
import de.weltalor.umd.util.Logger;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is used to coordinate initial invocation of main application
 * methods globally. It ensures that various components and threads are executed
 * only once.
 */
public class AppInitializer {

	/**
	 * Assigned on the initialization thread by initEnvironment, so it is null until that step has
	 * run and getEnvironment can return null early in startup.
	 */
	private AbstractLocationGuardian environment;
	private PollThread reportSyncThread;
	private InitializationThread initThread;
	private StatePollThread stateMonitor;
	private volatile boolean started = false;
	/**
	 * Read and written only inside the synchronized startSensorService, so the sensor service is
	 * started at most once for this singleton.
	 */
	private boolean sensorsStarted = false;

	/**
	 * Holder class: the JVM creates the instance lazily on first access through getInstance,
	 * exactly once, without explicit locking.
	 */
	private static class AppInitializerHolder {
		public static final AppInitializer instance = new AppInitializer();
	}

	public static AppInitializer getInstance() {
		return AppInitializerHolder.instance;
	}

	/**
	 * The same instance, for callers that read it as a property (Kotlin).
	 */
	public static final AppInitializer instance = getInstance();

	/**
	 * Starts the global initialization thread.
	 *
	 * @param context the application context.
	 */
	public synchronized void initialize(Context context) {
		// The synchronized method together with this flag turns every call after the first
		// successful one into a no-op.
		if (!started) {
			final ServiceLocator serviceLocator = ServiceLocator.INSTANCE;
			// Thanks to the started guard this adds 1 per successful startup, not per initialize
			// call.
			serviceLocator.getData().getAppStartCounter().add(1L);
			PreferencesMigrator.INSTANCE.migrateIfNeeded(context);
			// The state determination asks CountryIdentifier.onProviderChanged, which needs the
			// supported countries.
			final CountryIdentifier countryIdentifier = CountryIdentifier.getInstance();
			countryIdentifier.initSupportedCountries(context);
			final StateDeterminationTask stateDeterminationTask = new StateDeterminationTask(context);
			stateDeterminationTask.execute();
			final SslFactoryProvider sslFactoryProvider = SslFactoryProvider.getInstance();
			sslFactoryProvider.prefetchSocketFactory(context);
			initThread = new InitializationThread(context);
			// The remaining startup runs on this background thread, so initialize returns without
			// waiting; callers must not assume the environment or the state monitor exist yet.
			initThread.start();
			// Set last: if any earlier step throws, started stays false and the next initialize
			// call repeats every step, including the counter increment.
			started = true;
		}
	}

	public AbstractLocationGuardian getEnvironment() {
		return environment;
	}

	/**
	 * Returns early, without setting sensorsStarted, when activation is not FULL_ACCESS or
	 * location permission is missing, so a later call tries again.
	 */
	public synchronized void startSensorService(final Context context) {
		if (context == null) {
			return;
		}
		if (!sensorsStarted) {
            final ServiceLocator serviceLocator = ServiceLocator.INSTANCE;
			final ActivationState activationState = serviceLocator.getData().getActivationState();
			if (activationState != ActivationState.FULL_ACCESS) {
				return;
			}
			// Without location permission the service is not started; the hint notification is
			// shown only while the app is not in the foreground.
			if (!serviceLocator.getLocationService().hasLocationPermissions(context)) {
				// show hint notification
				if (!UMDApplication.Companion.isInForeground()) {
					de.weltalor.umd.framework.core.service.ServiceLocator.instance.getNotificationHelper().showHintNotification(context);
				}
				return;
			}
			// ContextCompat picks startForegroundService or startService depending on the platform
			// level.
			ContextCompat.startForegroundService(context, new Intent(context, SensorBackgroundService.class));
			sensorsStarted = true;
		}
		// Reached only when the sensor service is running, started now or by an earlier call, so
		// the delayed start service is stopped only once sensors are up; the early returns above
		// leave it running.
		context.stopService(new Intent(context, DelayedAppStartService.class));

	}

	/**
	 * Sends the push reference again on a new plain thread, using initThread only for its methods
	 * without starting it again; initThread exists only after initialize has run.
	 */
	public void restart(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				initThread.sendPushReferenceIfActivated(context);
			}
		}).start();
	}

	private AppInitializer() {
	}

	private class InitializationThread extends Thread implements PushReferenceCallback {

		private final Context appContext;

		public InitializationThread(Context appContext) {
			this.appContext = appContext;
		}

		/**
		 * Callback for the push reference update: success needs no action, an error is only
		 * logged.
		 */
		@Override
		public void onSuccess() {
		}

		@Override
		public void onError(String errorMessage) {
			Logger.info("InitializationGuardian", "Unable to update push reference: " + errorMessage);
		}

		@Override
		public void run() {
			// A null context skips every step, including markInitialized.
			if (appContext != null) {
				// Observers are registered before the other steps, so state events raised by those
				// steps can reach the notifier.
				registerStateEvents();
				startReportSync(appContext);
				initEnvironment(appContext);
				// Passes this thread, which implements PushReferenceCallback, as the second
				// argument.
				de.weltalor.umd.framework.core.service.ServiceLocator.instance.getStateListener().onStateChanged(appContext, this);
				startMessageDispatcher(appContext);
				restoreState();
				startStateMonitor(appContext);
				// From here on the states are determined: the overview shows its state fragment and
				// the state notification uses the foreground channel.
				UMDApplication.Companion.markInitialized();
			}
		}

		/**
		 * Posts the message without a progress indicator to the URL held in
		 * R.string.uri_update_push_reference; the response handler is built with the same message.
		 */
		private void sendPushReference(Context context, final ClientInfoMessage message) throws MalformedURLException {
			final UpdatePushReferenceResponseHandler responseHandler = new UpdatePushReferenceResponseHandler(context, message);
			final AsyncRestTask.AsyncRestRequestBuilder builder = new AsyncRestTask.AsyncRestRequestBuilder(context);
			builder.setShowProgress(false);
			builder.setUrl(context.getString(R.string.uri_update_push_reference));
			builder.setResponseHandler(responseHandler);
			builder.build().execute(new TimedJsonEntry[] { message });
		}

		/**
		 * Sends only when the activation state's id is greater than the id of REGISTER_ACCOUNT;
		 * e.g. if REGISTER_ACCOUNT had id 2, id 3 would send and id 2 would not. Every exception
		 * is logged and swallowed.
		 */
		private void sendPushReferenceIfActivated(Context context) {
			try {
				final ServiceLocator serviceLocator = ServiceLocator.INSTANCE;
				final ActivationState activationState = serviceLocator.getData().getActivationState();
				final ActivationState accountStateToReach = ActivationState.REGISTER_ACCOUNT;
				final int accountStateValue = activationState.getId();
				final int targetValue = accountStateToReach.getId();
				if (accountStateValue > targetValue) {
					final ClientInfoMessage pushPayload = buildPushPayload(context);
					if (pushPayload != null) {
						sendPushReference(context, pushPayload);
					}
				}
			} catch (Exception e) {
				Logger.errorWithThrowable("InitializationGuardian", e.getMessage(), e);
			}
		}


		/**
		 * Builds the client info message that is used to update the push
		 * reference.
		 *
		 * @param context the application context.
		 */
		protected final ClientInfoMessage buildPushPayload(final Context context) {
			// Gathers the account id, security token, device id and push reference from the stored
			// data, the OS text from getAndroidVersion ("Android " plus the release string), and
			// the app version, which falls back to "unknown" when the package info is null.
			final ServiceLocator serviceLocator = ServiceLocator.INSTANCE;
			final String accountId = serviceLocator.getData().getAccountId();
			final String token = serviceLocator.getData().getSecurityToken();
			final PackageInfo pckgInfo = ActivityHelper.getAppPackageInfo(context);
			final String osVersion = AndroidHelper.getAndroidVersion();
			String appVersion = "unknown";
			if (pckgInfo != null) {
				appVersion = pckgInfo.versionName;
			}
			final List sensorInformation = loadPendingRecords(context);
			final ClientInfoMessage.ClientInfoMessageBuilder builder = new ClientInfoMessage.ClientInfoMessageBuilder();
			builder.setAccountId(accountId);
			builder.addSensorInformation(sensorInformation);
			builder.setSecurityToken(token);
			builder.setAppDeviceId(serviceLocator.getData().getAppDeviceId());
			builder.setOsVersion(osVersion);
			builder.setAppVersion(appVersion);
			builder.setNewPushReference(serviceLocator.getData().getPushReference());
			return builder.build();
		}

		/**
		 * Initializes environment as soon as possible.
		 *
		 * @param context the application context.
		 */
		private void initEnvironment(final Context context) {
			environment = GuardianFactory.createGuardian(context);
		}

		private void startMessageDispatcher(Context context) {
			final GcmMessageProcessor messageProcessor = GcmMessageProcessor.getInstance();
			messageProcessor.schedulePolling(context, 0L);
		}

		private void startReportSync(Context context) {
			reportSyncThread = new PollThread(context);
			reportSyncThread.start();
		}

		private void startStateMonitor(Context context) {
			// Uses the appContext field instead of the context argument; run passes that same
			// field, so both are the same object.
			final TelephonyControlImpl telephonyControl = new TelephonyControlImpl(appContext);
			final StatePollThread.Builder builder = new StatePollThread.Builder();
			// Intervals in milliseconds: 60000 (1 minute) while connected, 120000 (2 minutes)
			// while disconnected, and a first check after 60000.
			builder.setConnectedInterval(60000L);
			builder.setDisconnectedInterval(120000L);
			builder.setInitialDelay(60000L);
			builder.setSimProvider(telephonyControl);
			builder.setStateMachine(EnvironmentStateMachine.getInstance());
			builder.setContext(appContext);
			stateMonitor = builder.build();
			stateMonitor.start();
		}

		private void restoreState() {
			// Expects at least two entries: index 0 is stored as the major and index 1 as the
			// minor firmware version. A shorter array throws, ends this thread, and skips
			// startStateMonitor and markInitialized.
			final int[] versionNumbers = ActivityHelper.getFirmwareVersionNumbers();
			ServiceLocator.INSTANCE.getData().setFirmwareMajorVersion(versionNumbers[0]);
			ServiceLocator.INSTANCE.getData().setFirmwareMinorVersion(versionNumbers[1]);
		}

		/**
		 * Registers the notifier for all UI states and the additional account
		 * and firmware events.
		 */
		private void registerStateEvents() {
			// Copies the shared UI state array so that array is never changed; the seven extra
			// events are appended after it, e.g. 10 UI states give 17 registered events.
			final EnvironmentStateEvent[] uiStates = EnvironmentStateEvent.ALL_UI_ENVIRONMENT_STATES;
			final EnvironmentStateEvent[] events = Arrays.copyOf(uiStates, uiStates.length);
			final EnvironmentStateEvent[] additional = { EnvironmentStateEvent.MOBILE_NUMBER_CHANGED,
					EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE, EnvironmentStateEvent.ACCOUNT_DATA_CHANGED_MESSAGE, EnvironmentStateEvent.USER_CHANGED,
					EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_IDENTIFIED, EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_STARTED,
					EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_FINISHED};
			final List<EnvironmentStateEvent> eventList = new ArrayList<EnvironmentStateEvent>(events.length + additional.length);
			final List<EnvironmentStateEvent> uiList = Arrays.asList(events);
			eventList.addAll(uiList);
			eventList.addAll(Arrays.asList(additional));
			final EnvironmentStateMachine stateMachine = EnvironmentStateMachine.getInstance();
			final EnvironmentStateNotifier observer = EnvironmentStateNotifier.getInstance();
			stateMachine.addObserver(observer, eventList.toArray(new EnvironmentStateEvent[eventList.size()]));
		}

		/**
		 * Builds a raw list with one sensor info per account whose sensor data lookup is non-null.
		 * A failure for one account is logged and that account skipped; a failure while listing
		 * accounts is logged and returns whatever was collected, possibly an empty list.
		 */
		private List loadPendingRecords(final Context context) {
			final List sensorInformation = new LinkedList();
			try {
				if (context != null) {
					final List<? extends UserAccount> accounts = UmdDbDataAccessHelper.listAllUserAccounts(context);
					if (accounts != null && accounts.size() > 0) {
						for (UserAccount account : accounts) {
							final SensorEvent sensorData = UmdDbDataAccessHelper.findSensorData(context, account);
							if (sensorData != null) {
								try {
									final SensorInfoBuilder sensorInfoBuilder = new SensorInfoBuilder();
									sensorInfoBuilder.setAccountId(account.getLogin());
									sensorInfoBuilder.setEmbeddedId(sensorData.getSensorType());
									// Joins sensor name and sensor code with a dot, e.g. name 2
									// and code 7 give 2.7.
									final String firmwareVersion = String.format("%s.%s", sensorData.getSensorName(), sensorData.getSensorCode());
									sensorInfoBuilder.setFirmwareVersion(firmwareVersion);
									sensorInfoBuilder.setHardwareVersion(sensorData.getSensorModel());
									sensorInformation.add(sensorInfoBuilder.build());
								} catch (Exception e) {
									Logger.info("InitializationGuardian", e.getMessage());
								}
							}
						}
					}
				}
			} catch (Exception e1) {
				Logger.error("InitializationGuardian", e1.getMessage());
			}
			return sensorInformation;
		}
	}
}
