/*
 * Disconnects the sensor when watchdog messages stop arriving. It observes the state machine for
 * four events. A connect schedules a check after 6 s. Each watchdog trigger records the time. A
 * disconnect or the start of a firmware update cancels any pending check. The check either
 * disconnects or reschedules itself for the rest of the 6 s window.
 */
package de.weltalor.umd.accessory.sensor;

import android.os.Handler;
import android.os.Message;

import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateInfo;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.Logger;

import java.util.Observable;
import java.util.Observer;

public class WatchDogMonitor implements Observer {
	
	// ================================================================================
	// Class Members
	// ================================================================================

	private long lastWatchdogTime;
	/**
	 * A Handler built with no looper binds to the constructing thread's Looper, so the monitor
	 * must be created on a looper thread. All checks run there.
	 */
	private final Handler handler = new Handler();

	private final Runnable timeoutCheck = new Runnable() {
		
		@Override
		public void run() {

			final long interval = 6000;
			final long timeSinceWatchdog = System.currentTimeMillis() - lastWatchdogTime;

			// Since lastWatchdogTime starts at 0, a connect with no trigger in the first 6 s
			// disconnects at the first check. If the last trigger came 4 s ago, the next check
			// runs in 2 s.
			if (timeSinceWatchdog >= interval) {

				Logger.info("WatchDogTimeoutMonitor", "Missing WatchDog messages. Disconnecting sensor...");
				AccessoryCommunicationManager.getInstance().onDisconnected2();

			} else handler.postDelayed(this, interval - timeSinceWatchdog <= 0 ? 1000 : interval - timeSinceWatchdog);
		}
	};

	// ================================================================================
	// Implementation of the interface Observer
	// ================================================================================

	@Override
	public void update(Observable observable, Object data) {
		
		try {

			// Only Messages whose obj is an EnvironmentStateInfo are handled. Exceptions, such as
			// a failed cast, are logged.
			if (data != null && data instanceof Message) {
				
				final Message msg = (Message)data;
				final EnvironmentStateInfo state;
				
				if (msg.obj != null) {

					state = (EnvironmentStateInfo)msg.obj;

					switch (state.getEvent()) {

						case SENSOR_CONNECTED: {
							Logger.verbose("WatchDogTimeoutMonitor", "WatchDog timeout monitor started...");
							// A second connect without a disconnect in between queues another
							// check.
							handler.postDelayed(timeoutCheck, 6000);
							break;
						}

						case WATCHDOG_TRIGGER: {
							Logger.verbose("WatchDogTimeoutMonitor", "WatchDog message received. Extending the timeout...");
							lastWatchdogTime = System.currentTimeMillis();
							break;
						}

						case SENSOR_FIRMWARE_UPDATE_STARTED:
						case SENSOR_DISCONNECTED: {
							Logger.verbose("WatchDogTimeoutMonitor", "WatchDog timeout monitor stopped...");
							handler.removeCallbacks(timeoutCheck);
							break;
						}

						default: break;
					}
				}
			}

		} catch (Exception e) {Logger.errorWithThrowable("WatchDogTimeoutMonitor", e.getMessage(), e);}
	}
	
	// ================================================================================
	// Class Constructor
	// ================================================================================
	
	public WatchDogMonitor() {

		// Registering in the constructor means the monitor receives events as soon as it exists.
		EnvironmentStateMachine.getInstance().addObserver(this,
			EnvironmentStateEvent.WATCHDOG_TRIGGER,
			EnvironmentStateEvent.SENSOR_CONNECTED,
			EnvironmentStateEvent.SENSOR_DISCONNECTED,
			EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_STARTED
		);
	}
}
