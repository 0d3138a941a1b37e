/*
 * Reads frames from an accessory connection on its own thread and passes each non-null frame to a
 * queue pump until interrupted; the builder holds the connection and pump, which are read from it
 * at run time.
 */
package de.weltalor.umd.accessory.sensor;

import de.weltalor.umd.util.Logger;

public class AccessoryDataReceiver extends Thread {

	/**
	 * Simple creator for a sensor data receiver instance.
	 */
	public static class Builder {

		private AccessoryConnection connection;
		private SensorDataQueue queue;
		
		public Builder withConnection(final AccessoryConnection connection) {
			this.connection = connection;
			return this;
		}

		public Builder withQueue(final SensorDataQueue queue) {
			this.queue = queue;
			return this;
		}
		
		public AccessoryDataReceiver build() {
			return new AccessoryDataReceiver(this);
		}

	}
	
	private Builder source;
	
	public AccessoryDataReceiver(final Builder source) {
		super("AccessoryDataReceive");
		this.source = source;
	}

	@Override
	public void run() {
		while(!Thread.currentThread().isInterrupted()){
			try {
				final byte[] data = source.connection.read();

				if (data != null) {
					source.queue.enqueue(data);
				}
			} catch (InterruptedException e) {
				Logger.debug("AccessoryDataReceive", "Interrupted");
				// Setting the flag again ends the loop, while other exceptions are only logged and
				// reading goes on.
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				Logger.errorWithThrowable("AccessoryDataReceive", e.getMessage(), e);
			}
		}
	}

}
