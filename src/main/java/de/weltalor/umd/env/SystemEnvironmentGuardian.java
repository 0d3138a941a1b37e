package de.weltalor.umd.env;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.helper.ActivityHelper;
import de.weltalor.umd.env.platform.TelephonyControl;
import de.weltalor.umd.env.platform.TelephonyControlImpl;
import de.weltalor.umd.framework.core.service.ServiceLocator;
import de.weltalor.umd.layer.services.core.bluetooth.scan.delay.BluetoothScanDelayType;
import de.weltalor.umd.layer.services.core.bluetooth.scan.delay.ScanDelayRequest;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateReporter;
import de.weltalor.umd.util.ConnectionStateTask;
import de.weltalor.umd.util.ConnectivityChecker;
import de.weltalor.umd.util.DefaultConnectivityChecker;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.util.ObjectUtils;

import java.util.Timer;

/**
 * <p>
 * This is the android-dependent part of the environment guardian. It is
 * notified by the system when the state of Airplane-Mode, SIM or Bluetooth
 * (switched on or off) changes.
 * 
 */
public class SystemEnvironmentGuardian extends BroadcastReceiver {
	protected TelephonyControl provider;

	/**
	 * Handler for network connectivity information, returned by
	 * ConnectivityManager.
	 */
	private ConnectivityChecker connectivityProvider;

	/**
	 * State reporter. Handles the functions of the state-machine
	 */
	private EnvironmentStateReporter stateHandler;

	private AirplaneModeTask airplaneModeTask;

	/**
	 * Liefert den SIM-Status
	 * 
	 * @param context
	 *            {@link Context} des Systems
	 * @return integer mit SIM-Status
	 */
	private int getSimState(Context context) {
		// If the telephony provider could not be created, this stays SIM_STATE_UNKNOWN and is
		// reported as SIM_INVALID.
		int result = TelephonyManager.SIM_STATE_UNKNOWN;

		initProvider(context);

		if (provider != null)
			result = provider.getSimState();

		return result;
	}

	/**
	 * Creates a SystemEnvironmentGuardian instance with the specified
	 * connectivity provider and reporter interface.
	 * 
	 * @param connectivityProvider
	 * @param stateHandler
	 */
	public SystemEnvironmentGuardian(ConnectivityChecker connectivityProvider,
			EnvironmentStateReporter stateHandler) {
		this.airplaneModeTask = new AirplaneModeTask();

		this.connectivityProvider = connectivityProvider;

		this.stateHandler = stateHandler;
	}

	/**
	 * Default constructor using a default connectivity checker and reporter
	 * instance (ie. a default {@link EnvironmentStateMachine}).
	 */
	public SystemEnvironmentGuardian() {
		this(new DefaultConnectivityChecker(), EnvironmentStateMachine
				.getInstance());
	}

	/**
	 * Verarbeitet Broadcast-Intent für Parallelanwendungen
	 * 
	 * @param context
	 *            {@link Context} des BroadCasts
	 * @param intent
	 *            {@link Intent} des BroadCasts
	 */
	private void handleParallelApplication(final Context context,
			final Intent intent) {
		// The broadcast is acted on only when its deviceId matches this device and its
		// tgicCompanyId differs from this app's company id.
		if (intent != null && context != null) {
			String referencedDeviceId = intent.getStringExtra("deviceId");
			int notificationType = intent
					.getIntExtra("typeOfAppNotification", -1);

			if (referencedDeviceId == null
					|| !referencedDeviceId.equals(ActivityHelper
							.getDeviceId(context))) {
				return;
			}

			String referencedCompanyId = context
					.getString(R.string.tgic_company_id);
			if (referencedCompanyId == null
					|| ObjectUtils.equalsSafe(referencedCompanyId,
							intent.getStringExtra("tgicCompanyId"))) {
				return;
			}

			// separate Thread
			if (notificationType == 1) {
				// Scanning is delayed on a separate thread so onReceive returns at once.
				// Exceptions there must be caught locally, because onReceive's catch cannot see
				// them.
				Thread pauseScanning = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Bundle statePushEvent = ScanDelayRequest.BundleFactory
									.toBundle(BluetoothScanDelayType.PARALLEL_RUNNING_APPLICATION);
							stateHandler.processEvent(context, statePushEvent,
									EnvironmentStateEvent.DELAY_SENSOR_SCANNING);
						} catch (Exception e) {
							Logger.warnWithThrowable(
									"SystemEnvironmentGuardian",
									e.getMessage(), e);
						}
					}

				});

				pauseScanning.start();
			}
		}
	}

	/**
	 * Processes the airplane-mode state.
	 * 
	 * @param context
	 */
	private void handleAirplaneMode(Context context) {
		// This runs on connectivity and service-state changes too, not only on airplane-mode
		// toggles.
		initProvider(context);

		if (provider != null) {
			if (connectivityProvider.isAirplaneModeEnabled(context)) {
				stateHandler.reportEvent(context,
						EnvironmentStateEvent.AIRPLANE_MODE_ENABLED);
				// Drops the pending connection check, since no connection is expected in airplane
				// mode.
				this.airplaneModeTask.cancel();
			} else {
				stateHandler.reportEvent(context,
						EnvironmentStateEvent.AIRPLANE_MODE_DISABLED);

				// Checks connectivity again 100 ms later. A task scheduled earlier is not
				// cancelled here; only the most recent one can be cancelled.
				this.airplaneModeTask.schedule(connectivityProvider,
						stateHandler, true, 100, context);
			}
		}
	}

	private void handleLocationProviders(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Reports to the singleton state machine rather than the injected stateHandler.
		EnvironmentStateMachine environmentState = EnvironmentStateMachine
				.getInstance();

		if (locationManager != null && environmentState != null) {
			boolean gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean netLocationEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			Logger.verbose("SystemEnvironmentGuardian",
					"Location Providers (GPS-Enabled, NetworkLocation-Enabled): ("
							+ gpsEnabled + ", " + netLocationEnabled + ")");

			// Both providers are reported on every change. The network provider maps to the
			// WLAN_LOCATION events.
			environmentState
					.reportEvent(
							context,
							gpsEnabled ? EnvironmentStateEvent.GPS_LOCATION_ENABLED
									: EnvironmentStateEvent.GPS_LOCATION_DISABLED);
			environmentState
					.reportEvent(
							context,
							netLocationEnabled ? EnvironmentStateEvent.WLAN_LOCATION_ENABLED
									: EnvironmentStateEvent.WLAN_LOCATION_DISABLED);
		}
	}

	/**
	 * Process SIM (SubscriberIdModule) state.
	 * 
	 * @param context
	 */
	private void handleSimState(Context context) {
		int simState = getSimState(context);

		stateHandler
				.reportEvent(context,
						simState == TelephonyManager.SIM_STATE_READY ? EnvironmentStateEvent.SIM_VALID
								: EnvironmentStateEvent.SIM_INVALID);

		ServiceLocator sl = ServiceLocator.instance;

		// The mobile-number-changed notification and event are sent only when the phone's SIM
		// identification and number differ from the stored ones; this is checked on every phone or
		// SIM state broadcast.
		if (sl.getConnectivityChecker().hasMobileNumberChanged(context)) {
			sl.getNotificationHelper().handleMobileNumberChanged(context);
			stateHandler.reportEvent(context,
					EnvironmentStateEvent.MOBILE_NUMBER_CHANGED);
		}
	}

	/**
	 * Creates the telephony provider once.
	 * 
	 * @param context
	 */
	protected synchronized void initProvider(Context context) {
		// The provider is created at most once. If construction throws, it stays null and the next
		// call tries again.
		if (this.provider == null) {
			try {
				this.provider = new TelephonyControlImpl(context);
			} catch (Exception e) {
				Logger.errorWithThrowable("SystemEnvironmentGuardian",
						e.getMessage(), e);
			}
		}
	}

	/**
	 * Process the Bluetooth-State.
	 * 
	 * @param context
	 * @param intent
	 */
	protected void handleBluetoothState(Context context, Intent intent) {
		// MIN_VALUE makes a missing extra match no case. Transitional states such as turning on or
		// off are ignored too.
		int scanState = intent.getIntExtra(
				BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
		switch (scanState) {
		case BluetoothAdapter.STATE_OFF:
			stateHandler.reportEvent(context,
					EnvironmentStateEvent.BLUETOOTH_DISABLED);
			break;
		case BluetoothAdapter.STATE_ON:
			stateHandler.reportEvent(context,
					EnvironmentStateEvent.BLUETOOTH_ENABLED);
			break;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Once a shutdown has been received, all further broadcasts are ignored.
		if (intent != null && !AndroidStartStopBroadcastReceiver.isShutdownReceived()) {
			final String action = intent.getAction();
			if (action == null)
				return;
			// Any exception from a handler is logged here and does not propagate out of onReceive.
			try {
				switch (action) {
				case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
				case "android.intent.action.SIM_STATE_CHANGED":
					handleSimState(context);

					break;

				/*
				 * catch CONNECTIVITY_CHANGE, SERVICE_STATE and AIRPLANE_MODE
				 */
				case ConnectivityManager.CONNECTIVITY_ACTION:
				case "android.intent.action.SERVICE_STATE":
				case Intent.ACTION_AIRPLANE_MODE_CHANGED:
					handleAirplaneMode(context);

					break;

				case BluetoothAdapter.ACTION_STATE_CHANGED:
					handleBluetoothState(context, intent);
					break;

				case LocationManager.PROVIDERS_CHANGED_ACTION:
					handleLocationProviders(context);
					break;

				case "de.weltalor.umd.env.PARALLEL_APPLICATION":
					handleParallelApplication(context, intent);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				Logger.errorWithThrowable("SystemEnvironmentGuardian",
						e.getMessage(), e);
			}
		}
	}

	private static class AirplaneModeTask {
		/**
		 * One timer per guardian. It is never cancelled, because cancel() below only removes the
		 * connection task.
		 */
		private final Timer timer;

		private ConnectionStateTask task;

		public AirplaneModeTask() {
			timer = new Timer();
			task = null;
		}

		public void schedule(ConnectivityChecker connectivityProvider,
				EnvironmentStateReporter stateHandler, boolean reportEvent,
				long delay, Context context) {
			task = new ConnectionStateTask(connectivityProvider, stateHandler,
					reportEvent, context);
			timer.schedule(task, delay);
		}

		public boolean cancel() {
			// timer.cancel would kill all tasks, not just the connection task,
			// we don't want that.
			if (task != null) {
				task.cancelTask();
				// Removes cancelled tasks from the timer queue.
				timer.purge();
				task = null;
			}

			// Always returns true, whether or not a task was pending.
			return true;
		}
	}
}
