package de.weltalor.umd.accessory.sensor;

import de.weltalor.umd.statehandler.EnvironmentStateReporter;
import de.weltalor.umd.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Queue;

/**
 * Worker thread that drains a queue of byte arrays. Subclasses decide how to handle one element
 * and how to wait while the queue is empty.
 */
public abstract class AccessoryQueueThread extends Thread {

	private WeakReference contextRef;
	private AccessoryStateListener manager;
	private AccessoryConnection connection;
	private Queue queue;
	private EnvironmentStateReporter stateHandler;


	public AccessoryQueueThread(final WeakReference contextRef,
			final AccessoryConnection connection,
			final Queue queue,
			final EnvironmentStateReporter stateHandler) {
		// Builds a thread without a manager, so getManager() returns null for such threads.
		this(contextRef, null, connection, queue, stateHandler);
	}
	
	/**
	 * @return The connected accessory
	 */
	public AccessoryConnection getConnection() {
		return connection;
	}

	/**
	 * @return The manager instance
	 */
	public AccessoryStateListener getManager() {
		return manager;
	}

	/**
	 * @return The application context
	 */
	public WeakReference getContextRef() {
		return contextRef;
	}

	/**
	 * @return The state handler
	 */
	public EnvironmentStateReporter getStateHandler() {
		return stateHandler;
	}


	/**
	 * @return The queue instance
	 */
	public Queue getQueue() {
		return queue;
	}


	@Override
	public void run() {
		// Only the interrupt flag ends this loop. Any other exception is logged and the loop goes
		// on to the next element.
		while(!Thread.currentThread().isInterrupted()) {
			try {
				// poll() never blocks and returns null when the queue is empty, so waitForData()
				// has to do all the blocking.
				final byte[] data = (byte[])queue.poll();
				if (data != null) {
					processData(data);
				} else {
					waitForData();
				}
			} catch (InterruptedException e) {
				Logger.debug("AbstractThreadQueueHandle", "Interrupted");
				// Catching InterruptedException clears the flag. Setting it again lets the loop
				// condition end the thread.
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				Logger.errorWithThrowable("AbstractThreadQueueHandle", e.getMessage(), e);
			}
		}

	}
	
	/**
	 * Initialize a queue thread.
	 * 
	 * @param contextRef
	 * 			Application context
	 * @param manager
	 * 			Manager instance
	 * @param connection
	 * 			Accessory connection
	 * @param queue
	 * 			Queue instance
	 * @param stateHandler
	 * 			State handler instance
	 */
	public AccessoryQueueThread(final WeakReference contextRef,
			final AccessoryStateListener manager,
			final AccessoryConnection connection,
			final Queue queue,
			final EnvironmentStateReporter stateHandler) {
		super("AbstractThreadQueueHandle");

		// The context only has to be reachable here. It can be collected later, so
		// getContextRef().get() may still return null.
		if (contextRef == null || contextRef.get() == null) {
			throw new IllegalArgumentException("Illegal context: <null>");
		}
		if (queue == null) {
			throw new IllegalArgumentException("Illegal queue: <null>");
		}
		this.contextRef = contextRef;
		this.manager = manager;
		this.connection = connection;
		this.queue = queue;
		this.stateHandler = stateHandler;
	}

	/**
	 * Let this thread wait till the queue is filled again.
	 * 
	 * @throws InterruptedException
	 * 			Exception if the thread is interrupted
	 */
	protected abstract void waitForData() throws InterruptedException;


	/**
	 * Process the data send by/to the accessory.
	 * 
	 * @param data
	 * 			Data byte array
	 * @throws InterruptedException
	 * 			Exception if the thread is interrupted
	 */
	protected abstract void processData(final byte[] data) throws InterruptedException;
	
}
