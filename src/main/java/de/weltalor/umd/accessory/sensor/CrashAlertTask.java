package de.weltalor.umd.accessory.sensor;

import android.content.Context;

import de.weltalor.umd.R;
import de.weltalor.umd.data.db.event.EmergencyEvent;
import de.weltalor.umd.emergency.EmergencyCallScheduler;
import de.weltalor.umd.layer.app.UMDApplication;
import de.weltalor.umd.util.EventActivation;
import de.weltalor.umd.layer.model.database.emergency.EventType;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.util.SensorCrashState;
import de.weltalor.umd.vo.DeviceState;
import de.weltalor.umd.vo.EmergencyEventDataVO;

import java.lang.ref.WeakReference;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Delayed crash check. If the timer fires, run() forces an emergency event. If an update with
 * state NONE arrives first, the task is cancelled and the collected data is evaluated instead.
 */
public class CrashAlertTask extends TimerTask {

	private Lock lock = new ReentrantLock();
	private final WeakReference contextRef;
	private DeviceState crashData;
	private boolean noCrash = false;
	private volatile boolean finished = false;
	
	/** Default constructor to initialize this task.
	 * 
	 * @param contextRef
	 * 			Application context
	 * @param crashData
	 * 			Initial crash data
	 */
	public CrashAlertTask(final WeakReference contextRef,
			final DeviceState crashData) {
		this.contextRef = contextRef;
		this.crashData = crashData;
	}

	/** Post an emergency event using the given data.
	 * 
	 * @param contextRef
	 * 			Application context
	 * @param threshold
	 * 			Force the emergency event ignoring given crash data
	 */
	private synchronized void sendEmergencyEvent(final Context contextRef, final boolean threshold) {
		DeviceState deviceState = this.crashData;
		if (threshold) {
			DeviceState.DeviceStateBuilder builder = new DeviceState.DeviceStateBuilder();
			builder.setState(SensorCrashState.CRITICAL_IMPACT.getCode());
			// The forced event uses CRITICAL_IMPACT with crash index 100 instead of the received
			// data.
			builder.setCrashIndex(100);
			deviceState = builder.build();
		}
		EmergencyEvent.Builder builder = new EmergencyEventDataVO.EmergencyEventBuilder();
		builder.setEventActivation(EventActivation.AUTOMATIC);
		builder.setEventType(EventType.CRASH);
		builder.setNetworkData(deviceState);
		EmergencyEvent event = builder.build();
		EmergencyCallScheduler callManager = EmergencyCallScheduler
				.getInstance();
		callManager.trigger(event, contextRef);
		// Handle auto dials
		if (UMDApplication.Companion.isAutoDialEnabled()) {
			callManager.callNationalNumber(EventActivation.AUTOMATIC,
					EventType.CRASH, contextRef);
		}
	}

	/** Analyze the current crash data and trigger an emergency call if necessary.
	 * 
	 * @param threshold
	 * 			Flag to use a emergency threshold value instead of the handed
	 * 			crash data.
	 */
	private void handleCrash(final boolean threshold) {
		// prevent the timer handle running while an update is processed
		lock.lock();
		try {

			// A collected context throws here. The exception is caught and logged, and finished is
			// still set.
			Integer crashIndexThreshold = Integer
					.valueOf(((Context) contextRef.get()).getResources()
							.getInteger(R.integer.crash_index_threshold));
			// A forced call always sends. Otherwise the crash index must be strictly above the
			// configured threshold.
			if (threshold || ((crashData.getCrashIndex() > crashIndexThreshold
					.intValue()))) {
				sendEmergencyEvent((Context) contextRef.get(), threshold);
			}
		} catch (Exception e) {
			Logger.errorWithThrowable(
					"SensorAlertProcess", e.getMessage(), e);
		} finally {
			// Set in finally so that even a failed evaluation ends the task. The processor then
			// handles pings again and schedules a new task for the next crash.
			finished = true;
			lock.unlock();
		}
	}
	
	/** Use the given device state to investigate a crash situation.
	 * 
	 * @param crashData
	 * 			Current device state
	 */
	public void updateCrashData(DeviceState crashData) {
		if (crashData != null) {
			lock.lock();
			try {
				if (!finished) {
					noCrash = crashData.getState() == SensorCrashState.NONE.getCode();
					if (!noCrash) {
						// Keeps whichever state compareState() ranks higher. A NONE update never
						// replaces the data.
						this.crashData =
								(this.crashData != null
										&& this.crashData.compareState(crashData) > 0) ?
										this.crashData : crashData;
					}
				}
			} finally {
				lock.unlock();
			}
			// cancel() returns true only if the timer has not run yet, so handleCrash() runs once,
			// either here or from run().
			if (!finished
					&& noCrash
					&& cancel()) {
				handleCrash(false);
			}
		}
	}

	/** Analyze if this task is finished its work.
	 * 
	 * @return <code>TRUE</code> if finished.
	 */
	public boolean isFinished() {
		return finished;
	}
	
	@Override
	public void run() {
		handleCrash(true);
	}

}
