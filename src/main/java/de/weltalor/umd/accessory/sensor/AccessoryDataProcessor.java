package de.weltalor.umd.accessory.sensor;

import android.content.Context;
import android.os.Bundle;

import de.weltalor.umd.accessory.protocol.ProtocolMessage;
import de.weltalor.umd.accessory.protocol.messages.StateMessage;
import de.weltalor.umd.activity.helper.ActivityHelper;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateReporter;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.vo.DeviceState;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.Timer;

/**
 * Consumes inbound frames, decodes protocol messages and turns them into state events. Also runs
 * the watchdog check and the delayed crash analysis.
 */
public class AccessoryDataProcessor extends AccessoryQueueThread {
	
	/**
	 * Alert generator and watchdog instance
	 */
	private final WatchDogAlert responseFilter;
	/**
	 * Crash alert timer
	 */
	private CrashAlertTask crashTask;
	/**
	 * Timer that runs the crash alert tasks
	 */
	private final Timer crashTimer = new Timer(true);

	/**
	 * @param contextRef
	 * 			Application context
	 * @param manager
	 * 			Manager instance
	 * @param accessory
	 * 			Accessory connection
	 * @param queue
	 * 			Queue instance
	 */
	AccessoryDataProcessor(
			final WeakReference contextRef,
			final AccessoryStateListener manager,
			final AccessoryConnection accessory,
			final Queue queue) {
		this(contextRef, manager, accessory, queue,
				EnvironmentStateMachine.getInstance());
	}
	
	/**
	 * @param contextRef
	 * 			Application context
	 * @param manager
	 * 			Manager instance
	 * @param accessory
	 * 			Accessory connection
	 * @param queue
	 * 			Queue instance
	 * @param stateHandler
	 * 			State handler instance
	 */
	private AccessoryDataProcessor(
			final WeakReference contextRef,
			final AccessoryStateListener manager,
			final AccessoryConnection accessory,
			final Queue queue,
			final EnvironmentStateReporter stateHandler) {
		super(contextRef, manager, accessory, queue, stateHandler);
		this.responseFilter = new WatchDogAlert(contextRef);
	}

	/** Handle ping responses of the sensor.
	 * 
	 *  Ignore session timeouts if a crash is probable.
	 * 
	 * @param message
	 * 			The message itself.
	 */
	private void handlePing(ProtocolMessage message) {
		// While a crash task is pending, ping responses are ignored so watchdog handling does not
		// run during crash analysis.
		if (crashTask == null || crashTask.isFinished()) {
			this.responseFilter.handleWatchdogMessage(
					new StateMessage(message.getVariableHeader()));
			// The context may already be collected. In that case null is passed on.
			Context localContext = getContextRef() != null ? (Context) getContextRef().get() : null;
			getStateHandler().reportEvent(localContext,
					EnvironmentStateEvent.WATCHDOG_TRIGGER);
		}
	}

	/** Send a flash response.
	 * 
	 * @param contextRef
	 * 			Application context
	 * @param data
	 * 			The data bytes
	 */
	private void sendFlashResponse(WeakReference contextRef, byte[] data) {
		final Bundle bundle = new Bundle();
		bundle.putByteArray("SensorFlashResponse", data);
		getStateHandler().processEvent(
				(Context) contextRef.get(), bundle,
				EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_PACKAGE);
	}

	private void sendResponse(byte[] data) {
		final Bundle bundle = new Bundle();
		bundle.putByteArray(
				"SensorResponse", data);
		getStateHandler().processEvent((Context) getContextRef().get(),
				bundle, EnvironmentStateEvent.SENSOR_MESSAGE);
	}

	private void handleCrashPublish(WeakReference contextRef, ProtocolMessage message) {
		DeviceState crashData = new DeviceState.DeviceStateBuilder(message)
				.build();
		// A pending task collects later crash messages. A new timer starts only while
		// CURRENT_USER_IS_ACTIVE matches the overall state. In every other case the message is
		// dropped.
		if ((crashTask != null && !crashTask.isFinished())) {
			// process crash notifications send after the initial message as updates
			forwardRecord(crashData);
		} else if (EnvironmentStateEvent.matches(
				getStateHandler().getOverallState(),
				EnvironmentStateEvent.CURRENT_USER_IS_ACTIVE)) {
			// analyze crash after the initial crash schedule to enable further updates
			scheduleCrashTimer(contextRef, crashData);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void waitForData() throws InterruptedException {
		// wait() needs the monitor of this. A notify on this thread ends the 30 s wait early.
		synchronized (this) {
			long oldTimeStamp = System.currentTimeMillis();

			// Waiting for a notify / external interrupt
			wait(30000);
			// compare old wait time to new time
			if (!(System.currentTimeMillis() - oldTimeStamp >= 30000))
				return;
			// Reached only after a full 30 s wait. The check runs only if the last message is
			// older than 30 s.
			if (System.currentTimeMillis() - responseFilter.getLastMessageTime() <= 30000)
				return;
			// checks on missing notifications are independent from the timer handle
			responseFilter.checkMissingNotification();
		}
	}

	@Override
	protected void processData(byte[] data) throws InterruptedException {
		ActivityHelper.logBytes("AccessoryDataProcess: received", data);
		// Every raw frame is forwarded before parsing, including flash responses and fragments.
		sendResponse(data);

		// index is the offset where the next message starts. The loop repeats while it is above 0.
		int index = 0;
		do {
			try {
				// In a do-while, continue jumps to the index > 0 test. With empty data and index
				// 0, that ends the loop.
				if (data.length <= index)
					continue;
				
				AccessoryInteractionPrepare.SensorConnectMode connectMode =
						getManager() != null && getManager().getPrepare() != null ?
								getManager().getPrepare().getConnectMode() : null;
				// In flash setup mode a 2-byte frame is a flash response and is not parsed.
				if (data.length == 2
						&& AccessoryInteractionPrepare.SensorConnectMode.SETUP_SENSOR_FLASH == connectMode) {
					// send pure response without processing current state
					sendFlashResponse(getContextRef(), data);
					continue;
				}

				ProtocolMessage message = new ProtocolMessage.MessageBuilder(
						data, index).build();
				if (message != null) {
					switch (message.getType()) {
					case CONNACK: {
						handleConnack(getContextRef(), message);
						break;
					}
					case PUBLISH: {
						handlePublish(getContextRef(), message, data);
						break;
					}
					case PUBACK: {
						handlePuback(getContextRef(), message);
						break;
					}
					case PING: {
						handlePing(message);
						break;
					}
					}
				}
				// The next pass parses from getLength(). A null message or a length of 0 ends the
				// loop.
				index = message != null ? message.getLength() : 0;
			} catch (Exception e) {
				// On a parse error, joins the frame with the next queued frame. At offset 0 the
				// joined frame is processed recursively and the loop ends. At a later offset the
				// same index is parsed again on the longer data.
				final byte[] refData = recoverFrame(data);
				if (refData != null) {
					if (index == 0)
						processData(refData);
					data = refData;
					continue;
				}
				// With no follow-up frame, skips one byte and tries again. Past the end, the error
				// is logged and the loop stops.
				if (data != null && ++index < data.length) {
					continue;
				}
				Logger.errorWithThrowable(
						"AccessoryDataProcess",
						e.getMessage(), e);
				index = 0;
			}
		} while (index > 0);

	}
	
	protected void forwardRecord(DeviceState crashData) {
		// Called only while crashTask exists and is not finished.
		crashTask.updateCrashData(crashData);
	}
	
	protected void handleConnack(WeakReference contextRef, ProtocolMessage message) {
		Context localContext = contextRef != null ? (Context) contextRef.get() : null;
		if (message != null && localContext != null) {
			getStateHandler().processEvent(localContext,
					message.getVariableHeader(),
					EnvironmentStateEvent.SENSOR_CONNECTION_ACK);
		}
	}

	/** Process a publish message received from the sensor.
	 * 
	 * @param contextRef
	 * 			Application context
	 * @param message
	 * 			Message object
	 * @param data
	 * 			Data array of the message
	 */
	protected void handlePublish(WeakReference contextRef, ProtocolMessage message, byte[] data) {
		// A crash message needs both a state and a crashIndex.
		if (message.getVariableHeader().get("state") != null
				&& message.getVariableHeader().get("crashIndex") != null) {
			handleCrashPublish(contextRef, message);
		// Flash result message
		} else if (message.getVariableHeader().containsKey(
				"flashResultState")) {
			final Bundle bundle = new Bundle();
			bundle.putByteArray(
					"SensorFlashResponse", data);
			getStateHandler().processEvent(
					(Context) contextRef.get(), bundle,
					EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_PACKAGE);
		} else {
			Logger.info(
					"AccessoryDataProcess",
					String.format(
							"Received an unexpected publish message: {%s}",
							message.toString()));
		}
	}

	/** Create a new deferred task which analyzes / releases pre-recorded crash indexes.
	 * 
	 * @param contextRef
	 * 			Application context
	 * @param crashData
	 * 			Crash index information
	 */
	protected void scheduleCrashTimer(WeakReference contextRef, DeviceState crashData) {
		// Replaces the previous task. The 3000 ms delay lets later crash messages update it
		// through forwardRecord().
		crashTask = new CrashAlertTask(contextRef, crashData);
		// wait for additional (maybe more critical) crash notifications
		crashTimer.schedule(crashTask, 3000);
	}
	
	
	/** Process publish acknowledgements from the sensor.
	 * 
	 * @param contextRef
	 * 			Application context
	 * @param message
	 * 			Publish acknowledgement message.
	 */
	protected void handlePuback(WeakReference contextRef, ProtocolMessage message) {
		getStateHandler().processEvent(
				(Context) contextRef.get(), message.getVariableHeader(),
				EnvironmentStateEvent.SENSOR_PUBLISH_ACK);
	}

	/** Try to recover a damaged data frame by joint the current data
	 * with follow up data packages.
	 * 
	 * @param data
	 * 			The current data array.
	 * @return The recovered frame or <code>null</code>.
	 * @throws InterruptedException
	 * 			Exception if the thread is interrupted
	 */
	protected byte[] recoverFrame(byte[] data) throws InterruptedException {
		if (data != null) {
			byte[] refData = null;
			// Makes at most 5 polls with 100 ms waits between empty ones, about 500 ms in total.
			// Only the first frame found is joined. Example: 3 bytes plus 4 bytes gives a 7-byte
			// frame.
			for (int i = 0; i < 5 && refData == null; ++i) {
				try {

					final byte[] tmpData = (byte[]) getQueue().poll();
					if (tmpData != null) {
						refData = new byte[data.length + tmpData.length];
						System.arraycopy(data, 0, refData, 0, data.length);
						System.arraycopy(tmpData, 0, refData, data.length,
								tmpData.length);
					} else {
						synchronized (this) {
							wait(100);
						}
					}
				} catch (InterruptedException e) {
					Logger.verbose("AccessoryDataProcess",
							"refreshData(): interrupted");
					// Rethrown so run() can restore the flag and end the thread.
					throw e;
				} catch (Exception e) {
					Logger.errorWithThrowable(
							"AccessoryDataProcess",
							e.getMessage(), e);
				}
			}
			return refData;
		}

		return null;
	}

}
