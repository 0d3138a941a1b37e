package de.weltalor.umd.accessory.sensor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.core.domain.sensor.ble.scanner.BleSensorConnector;
import de.weltalor.umd.framework.core.service.ServiceLocator;
import de.weltalor.umd.env.AbstractLocationGuardian;
import de.weltalor.umd.layer.app.UMDApplication;
import de.weltalor.umd.layer.model.database.supportLog.SupportLogType;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This singleton uses a private static holder class to perform the accessory
 * communication setup.
 */
public class AccessoryCommunicationManager implements
		AccessoryStateListener,
		AccessoryConnection.ConnectionListener {

	/**
	 * Default constructor
	 */
	private AccessoryCommunicationManager() {
		// singleton pattern
	}

	/**
	 * Singleton holder
	 */
	private static class InstanceHolder {
		/**
		 * Singleton instance
		 */
		public static final AccessoryCommunicationManager INSTANCE = new AccessoryCommunicationManager();
	}

	/**
	 * @return instance
	 */
	public static AccessoryCommunicationManager getInstance() {
		// The holder class is initialised on the first call, so the instance is created lazily and
		// class initialisation keeps that thread-safe.
		return InstanceHolder.INSTANCE;
	}

	/**
	 * The application context
	 */
	private Context context;
	/**
	 * The queue for outgoing packets
	 */
	private Queue outboundQueue = new ConcurrentLinkedQueue();
	/**
	 * The queue pump for outgoing packets
	 */
	private SensorDataQueue outboundPump;
	/**
	 * The queue for incoming data
	 */
	private Queue inboundQueue = new ConcurrentLinkedQueue();
	/**
	 * The queue pump for incoming packets
	 */
	private SensorDataQueue inboundPump;
	/**
	 * The sender thread instance
	 */
	private AccessoryDataSender sender;
	/**
	 * The receiver thread instance
	 */
	private Thread receiverThread;
	/**
	 * The processor thread instance
	 */
	private AccessoryQueueThread processor;
	/**
	 * The accessory instance
	 */
	private AccessoryConnection connection;
	/**
	 * Connector instance to activate accessory / ble scanned sensors.
	 */
	private BleSensorConnector connector;
	/**
	 * Sensor interaction method instance
	 */
	private AccessoryInteractionPrepare prepare;
	/**
	 * Connection flag shows also an active connection to an booting and activating sensor
	 */
	private volatile boolean connected = false;

	/**
	 * Interrupt the given queue thread
	 * 
	 * @param queueThread
	 *            to stop
	 */
	private synchronized void stopQueueThread(
			final AccessoryQueueThread queueThread) {
		if (queueThread != null) {
			try {
				// This only interrupts and does not join, so the thread may still be running when
				// this method returns.
				queueThread.interrupt();
			} catch (Exception e) {
				Logger.debug(AccessoryCommunicationManager.class.getSimpleName(),
						e.getMessage());
			}
		}
	}

	/**
	 * Close the given accessory connection
	 * 
	 * @param accessoryConnection
	 *            to close
	 */
	private synchronized void closeConnection(
			final AccessoryConnection accessoryConnection) {
		if (accessoryConnection != null) {
			try {
				accessoryConnection.close();
			} catch (Exception e) {
				Logger.debug(AccessoryCommunicationManager.class.getSimpleName(),
						e.getMessage());
			}
		}
	}

	/**
	 * Interrupt the given thread
	 * 
	 * @param thread
	 *            to stop
	 */
	public static synchronized void interruptThread(final Thread thread) {
		if (thread != null) {
			try {
				thread.interrupt();
			} catch (Exception e) {
				Logger.debug(AccessoryCommunicationManager.class.getSimpleName(),
						e.getMessage());
			}
		}
	}

	/**
	 * The application context
	 * 
	 * @return context instance
	 */
	private Context getContext() {
		return context;
	}

    /**
     * Start location listening on the main thread.
     */
    private void requestListening() {
        try {
            // Posted to the main looper so the location update request runs on the main thread.
            // Exceptions thrown inside run() are not caught by this try.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AbstractLocationGuardian location = AppInitializer.getInstance().getEnvironment();
                    if (location != null) {
                    	Logger.warn(AccessoryCommunicationManager.class.getSimpleName(), "## AccessoyCommunicationManger startListening(5000, 0)");
                        location.onUpdate(5000L, 0L);
                    }
                }
            });
        } catch (Exception e) {
            Logger.errorWithThrowable(AccessoryCommunicationManager.class.getSimpleName(), e.getMessage(), e);
        }
    }

	/**
	 * (non-Javadoc)
	 * 
	 * @see de.weltalor.umd.accessory.sensor.AccessoryConnection.ConnectionListener#onDisconnected()
	 */
	@Override
	public void onDisconnected() {
		Logger.debug(AccessoryCommunicationManager.class.getSimpleName(),
				"Accessory disconnected");
		handleDisconnect();
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see de.weltalor.umd.accessory.sensor.AccessoryStateListener#onDisconnected2()
	 */
	@Override
	public void onDisconnected2() {
		Logger.debug(AccessoryCommunicationManager.class.getSimpleName(),
				"Accessory disconnected forced!");
		handleDisconnect();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see de.weltalor.umd.accessory.sensor.AccessoryStateListener#disconnect()
	 */
	@Override
	public void disconnect() {
		Logger.debug(AccessoryCommunicationManager.class.getSimpleName(),
				"Accessory disconnect requested by the sensor interaction");
		handleDisconnect();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see de.weltalor.umd.accessory.sensor.AccessoryStateListener#connect(de.weltalor.umd.accessory.sensor.AccessoryConnection, boolean)
	 */
	@Override
	public synchronized void connect(final AccessoryConnection accessoryConnection, boolean hasJellyBean) {
		// Needs the context set by startCommunication() and a non-null connection. Otherwise it
		// only logs.
		Context localContext = getContext();
		if (localContext != null && accessoryConnection != null) {
			Logger.debug(
					AccessoryCommunicationManager.class.getSimpleName(),
					String.format("Accessory connected: %s", accessoryConnection.getName()));
			// Set before startThreads() so that a handleDisconnect() after a failed reconnect
			// takes the full teardown branch.
			connected = true;
			// create the connection and start processes
			this.connection = accessoryConnection;
			this.connection.setListener(this);
			
			// stop waiting for the sensor connection
			EnvironmentStateMachine.getInstance()
					.reportEvent(localContext,
							EnvironmentStateEvent.SENSOR_CONNECTION_NOT_ESTABLISHING);
			requestListening();
			// startThreads() creates prepare, so the prepare.reconnectIfPossible() call below has
			// to come after it. hasJellyBean is passed on as the reconnect flag.
			startThreads(accessoryConnection, hasJellyBean);
			// send (re)connect information
			if (!this.prepare.reconnectIfPossible()) {
				// reset internal states if connection fails
				handleDisconnect();
			}
		} else {
			Logger.error(AccessoryCommunicationManager.class.getSimpleName(),
					"Illegal Android context or accessory communication access to process: <null>");
		}
	}

	/**
	 * @param context
	 *            application context
	 */
	public synchronized void startCommunication(final Context context) {
		// Set before the connector is created because connect() reads the context.
		this.context = context;
		this.connector = new BleSensorConnector(this, this.context);
		this.connector.start();
	}
	
	/**
	 * A mode change is only accepted while DEFAULT_CONNECTION is active. Without a prepare, that
	 * is with no connection set up, this returns false.
	 */
	public synchronized boolean requestConnection(AccessoryInteractionPrepare.SensorConnectMode connectMode) {
		if (prepare != null
				&& prepare.getConnectMode() == AccessoryInteractionPrepare.SensorConnectMode.DEFAULT_CONNECTION) {
			return prepare.setConnectMode(connectMode);
		} else {
			return false;
		}
	}

	/**
	 * Create all threads on a fresh outbound and inbound queue pump with the
	 * given accessory connection.
	 * 
	 * @param connection
	 *            The accessory connection to use in the new queue threads.
	 * @param reconnect
	 *            Flag to signal a reconnect
	 */
	protected synchronized void startThreads(
			final AccessoryConnection connection,
			final boolean reconnect) {

		// initialize and start the queue pumps
		outboundQueue = new ConcurrentLinkedQueue();
		// Every connection gets fresh queues, so frames left over from an earlier connection never
		// reach the new threads.
		inboundQueue = new ConcurrentLinkedQueue();

		sender = new AccessoryDataSender(new WeakReference(context), connection,
				outboundQueue);
		outboundPump = new SensorDataQueue(outboundQueue, sender);
		// The processor gets this manager so it can read the current connect mode through
		// getPrepare().
		processor = new AccessoryDataProcessor(new WeakReference(context), this,
				connection, inboundQueue);
		inboundPump = new SensorDataQueue(inboundQueue, processor);
		prepare = new AccessoryInteractionPrepare(new WeakReference(context),
				outboundPump, connection, reconnect);
		final AccessoryDataReceiver.Builder binder = new AccessoryDataReceiver.Builder();
		binder.withConnection(connection);
		// The receiver writes through the inbound pump, which is built on the processor's queue.
		binder.withQueue(inboundPump);
		receiverThread = binder.build();

		// Threads are started only after every object they use exists.
		sender.start();
		processor.start();
		receiverThread.start();
	}

	/**
	 * Handle of accessory disconnects.
	 */
	public synchronized void handleDisconnect() {
		Logger.debug(AccessoryCommunicationManager.class.getSimpleName(),
				"onAccessoryDisconnect()");
		Context localContext = getContext();
		// A full teardown happens only after connect() has set the flag. Otherwise, once
		// communication has started, only the disconnected state is reported again.
		if (localContext != null && this.connected) {
			// write system bound log information
			ServiceLocator.instance.getSupportLogger().log(
					System.currentTimeMillis(),
					SupportLogType.SENSOR_DISCONNECTED);
			// start waiting for the sensor connection
			EnvironmentStateMachine.getInstance()
					.reportEvents(localContext,
							EnvironmentStateEvent.SENSOR_DISCONNECTED,
							EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_FINISHED);
			// reset the connection state
			connected = false;
			// Clears the listener so disconnect notifications from the old connection no longer
			// reach this manager.
			connection.setListener(null);
			connection = null;
			// clear prepare hooks
			prepare.release();
			prepare = null;
			// release the other resources
			releaseResources();
            // The environment is deactivated only when auto dial is off.
            if(!UMDApplication.Companion.isAutoDialEnabled()) {
                AppInitializer.getInstance().getEnvironment().deactivate();
            }
		} else if (this.connector != null) {
			// set initial state that sensor is not connected
			EnvironmentStateMachine.getInstance()
					.reportEvents(localContext,
							EnvironmentStateEvent.SENSOR_DISCONNECTED,
							EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_FINISHED);
		}
	}

	/**
	 * Release all underlying resources.
	 */
	protected synchronized void releaseResources() {
		// Uses the processor's connection because handleDisconnect() has already set
		// this.connection to null.
		closeConnection(processor.getConnection());
		stopQueueThread(sender);
		interruptThread(receiverThread);
		stopQueueThread(processor);
		outboundPump = null;
		inboundPump = null;
		EnvironmentStateMachine.getInstance().removeObserver(prepare);
		prepare = null;
	}

	/* (non-Javadoc)
	 * @see de.weltalor.umd.accessory.sensor.AccessoryStateListener#getPrepare()
	 */
	@Override
	public AccessoryInteractionPrepare getPrepare() {
		// Returns null while no connection is set up.
		return prepare;
	}

}
