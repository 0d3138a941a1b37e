/*
 * Writes each frame polled from the outbound queue to the accessory connection, sleeping on its
 * own monitor while the queue is empty.
 */
package de.weltalor.umd.accessory.sensor;

import de.weltalor.umd.statehandler.EnvironmentStateMachine;

import java.lang.ref.WeakReference;
import java.util.Queue;

public class AccessoryDataSender extends AccessoryQueueThread {

	/**
	 * @param contextRef
	 * 			Application context
	 * @param accessory
	 * 			Accessory connection
	 * @param queue
	 * 			Queue instance
	 */
	public AccessoryDataSender(
			final WeakReference contextRef,
			final AccessoryConnection accessory,
			final Queue queue) {
		super(contextRef, accessory, queue,
				EnvironmentStateMachine.getInstance());
	}

	@Override
	protected void waitForData() throws InterruptedException {
		synchronized (this) {
			// Checking again here sends a frame queued after the base loop's empty poll; otherwise
			// a notify or interrupt has to wake the thread.
			if (getQueue().peek() == null) {
				wait();
			}
		}
	}

	@Override
	protected void processData(byte[] data) {
		getConnection().write(data);
	}

}
