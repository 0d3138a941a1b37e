/*
 * Flashes firmware to the sensor in 128-byte blocks and reports progress to the environment state
 * reporter. The builder holds the context, the sensor listener, the timeout and the firmware
 * stream. applyResultIndex must run before the first nextPackage, because it is what opens the
 * stream. After that, nextPackage and processAck alternate: each package is named with the current
 * counter, and the counter only advances when the sensor echoes that number back. The watch thread
 * is started by the first nextPackage and pushed forward by every later one, and stop ends the
 * session from any thread.
 */
package de.weltalor.umd.accessory.sensor;

import android.content.Context;
import android.os.Bundle;

import de.weltalor.umd.accessory.protocol.messages.NamedPayloadMessage;
import de.weltalor.umd.accessory.protocol.messages.OutgoingMessage;
import de.weltalor.umd.accessory.protocol.messages.ResultIndexMessage;
import de.weltalor.umd.accessory.protocol.messages.ShortValueMessage;
import de.weltalor.umd.activity.helper.ActivityHelper;
import de.weltalor.umd.data.db.event.SensorEvent;
import de.weltalor.umd.data.db.event.UserAccountCorrelationRecord;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateReporter;
import de.weltalor.umd.util.ByteUtils;
import de.weltalor.umd.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams a firmware resource to the sensor in 128-byte blocks, one block per nextPackage
 * call. Each call is matched by an acknowledgement through processAck. A watch thread
 * disconnects the sensor if the calls stop coming.
 */
public class FlashSensor {
	
	// Fields
	
	private FlashResponseTimeoutWatch watchThread ;

	/**
	 * Number of the block now in flight. It is used both as the expected acknowledgement value and
	 * as the name of the next package.
	 */
	private volatile short messageCount = 0;
	/**
	 * Result of the last stream read. A value of -1 (end of stream) is what makes processAck end
	 * the session.
	 */
	private volatile int bytesRead = 0;
	/**
	 * Only processAck and stop change this flag. The watch thread reads it without holding the
	 * lock.
	 */
	private boolean active = true;
	
	private final FlashSensorBuilder builder;
	
	// Inner classes
	
	public static class FlashSensorBuilder {
		
		private InputStream stream;
		private short blockCount;
		private AccessoryStateListener sensor;
		private long timeoutMillis;
		private EnvironmentStateReporter stateHandler = EnvironmentStateMachine.getInstance();
		private Context context;
		private String deviceName;
		
		public FlashSensorBuilder(Context context) {
			super();
			this.context = context;
		}
		
		/**
		 * Opens the resource twice, because the first stream is used up by counting. Integer
		 * division counts only full blocks, so a 1000-byte resource gives 7.
		 */
		private FlashSensorBuilder loadFirmware(ResultIndexMessage idxmsg) throws IOException, IllegalAccessException {
			InputStream countStream = ActivityHelper.openFlashableResource(context, idxmsg.getIndex());
			try {
				blockCount = (short) (ByteUtils.readAll(countStream).length / 128);
			} finally {
				countStream.close();
			}
			setStream(ActivityHelper.openFlashableResource(context, idxmsg.getIndex()));
			return this;
		}
		
		private FlashSensorBuilder setStream(InputStream flashdata) {
			this.stream = flashdata;
			return this;
		}
		
		public FlashSensorBuilder timeoutSeconds(final long timeout) {
			// For example, 30 seconds gives 30000 ms for the watch thread.
			this.timeoutMillis = timeout * 1000;
			return this;
		}
		
		public FlashSensorBuilder setSensor(AccessoryStateListener sensor) {
			this.sensor = sensor;
			return this;
		}
		
		public FlashSensorBuilder setDeviceName(String deviceName) {
			this.deviceName = deviceName;
			return this;
		}
		
		public FlashSensor build() {
			return new FlashSensor(this);
		}
	}

	/**
	 * The total is reported as the last block index, so 7 blocks are shown as 6. A blockCount of 0
	 * is sent as -1.
	 */
	private void sendFirmwareStatus(){
		Bundle bundle = new Bundle();
		bundle.putInt("FirmwareCurrentMessage", messageCount);
		bundle.putInt("FirmwareAllMessageCount", builder.blockCount-1);
		builder.stateHandler.processEvent(builder.context, bundle, EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_STATUS);
	}
	
	/**
	 * Returns 0xEF when the echoed value matches the counter, and then advances it. Returns 0xEE
	 * on a mismatch while the session is still active. Returns -1 in every other case. Progress is
	 * reported after every acknowledgement that passes the first guard.
	 */
	public synchronized int processAck(ShortValueMessage msg) {
		
		if (!active) return -1;
		
		int result = -1;
		// After the read that hit the end of the stream, this acknowledgement ends the session, so
		// hasNextPackage turns false. A matching value still returns 0xEF.
		this.active = (bytesRead > -1);
		
		if (msg.getValue() != messageCount) {
			
			if (active) result = 0xEE;

		} else {
			
			this.messageCount++;
			result = 0xEF;
		}
		
		sendFirmwareStatus();
		
		return result;
	}
	
	/**
	 * Each call rearms the timeout. The whole 128-byte buffer is sent even when read returned
	 * fewer bytes, so the tail stays zero-filled. The name has at least two digits: 5 becomes "05"
	 * and 123 stays "123".
	 */
	public synchronized OutgoingMessage nextPackage() throws IOException {

		if (!active) return null;
		
		if (watchThread == null) {
			watchThread = new FlashResponseTimeoutWatch(builder.timeoutMillis);
			watchThread.start();
		} else {watchThread.extendDeadline(System.currentTimeMillis());}
		
		final byte[] buffer = new byte[128];
		
		bytesRead = builder.stream.read(buffer);
		
		// The read does not change this flag, so it only turns false here if stop ran in between.
		if (active) {
			return new NamedPayloadMessage(String.format("%02d", Short.valueOf(messageCount)), buffer);
		}
		return null;
	}
	
	/**
	 * Must precede nextPackage, which otherwise reads from a null stream.
	 */
	public void applyResultIndex(ResultIndexMessage idxmsg) throws IOException, IllegalAccessException {
		builder.loadFirmware(idxmsg);
	}
	
	/**
	 * Puts the device name and the major and minor release of the bundled firmware into the
	 * record's title and name fields. Returns null when no flashable resource exists.
	 */
	public SensorEvent getSensorData() {
		
		final int[] fwinfo = ActivityHelper.getFirmwareVersionNumbers();
		
		if (fwinfo != null && fwinfo.length > 1) {
			
			return new UserAccountCorrelationRecord.UserAccountCorrelationRecordBuilder()
				.withTitle(builder.deviceName)
				.withLastName(String.valueOf(fwinfo[0]))
				.withFirstName(String.valueOf(fwinfo[1]))
				.build();
		} return null;
	}
	
	/**
	 * The flag is cleared before closing, so the watch loop and later calls stop acting on the
	 * session.
	 */
	public synchronized void stop() {
		try {
			this.active = false;
			builder.stream.close();
			
			AccessoryCommunicationManager.interruptThread(watchThread);
			watchThread = null;
			
		} catch (IOException e) {Logger.info("SensorFlash", e.getMessage());}
	}
	
	/**
	 * True until the acknowledgement that follows the read which hit the end of the firmware (or
	 * until stop); the sensor's final flash result is awaited after that.
	 */
	public boolean hasNextPackage() {
		return active;}

	/**
	 * Disconnects the sensor once the deadline passes with no new nextPackage call. It only
	 * does so while the session is active, the thread is not interrupted, and the connect mode is
	 * absent or SETUP_SENSOR_FLASH.
	 */
	private class FlashResponseTimeoutWatch extends Thread {

		/**
		 * Written by extendDeadline on the caller's thread while run reads them, hence volatile.
		 */
		private volatile long deadline, timeout;
		
		public FlashResponseTimeoutWatch(final long timeout) {
			this(System.currentTimeMillis(), timeout);
		}
		
		public FlashResponseTimeoutWatch(final long currentTime, final long timeout) {
			this.deadline = currentTime + timeout;
			this.timeout = timeout;
		}
		
		/**
		 * Restarts the full timeout from the given time instead of adding to the old deadline.
		 */
		public void extendDeadline(final long currentTime) {
			deadline = currentTime + timeout;
		}
		
		@Override
		public void run() {
			
			// Sleeps until one second past the deadline and then checks again. If nextPackage
			// moved the deadline in the meantime, it sleeps again. For example, with 5000 ms left
			// it sleeps 6000 ms. If the deadline was extended to 4000 ms ahead, it sleeps another
			// 5000 ms.
			long now = System.currentTimeMillis();
			long delay = deadline - now;
			
			try {
				do {
					delay = (delay + 1000);
					if (delay > 0) sleep(delay);
					now = System.currentTimeMillis();
					delay = deadline - now;
				} while (active && deadline > now);
				
				// No flash response before the deadline: disconnect the sensor
				if (active && !Thread.currentThread().isInterrupted()
						&& (builder.sensor.getPrepare() == null
								|| builder.sensor.getPrepare().getConnectMode() == 
										AccessoryInteractionPrepare.SensorConnectMode.SETUP_SENSOR_FLASH)
									) builder.sensor.onDisconnected2();
				

			} catch (InterruptedException ie) {Logger.error("FlashResponseTimeoutWatch", ie.getMessage());
			} catch (Exception e) {Logger.error("FlashResponseTimeoutWatch", e.getMessage());}
		}
	}
	
	// Constructor

	private FlashSensor(FlashSensorBuilder builder) {
		// Private, so every instance comes from the builder and shares its stream and state
		// reporter.
		this.builder = builder;
	}
}
