package de.weltalor.umd.accessory.sensor;

/**
 * Accessory device interface.
 */
public interface AccessoryConnection {
	
	/**
	 * AccessoryCommunicationManager registers itself here in connect() and sets null on
	 * disconnect.
	 */
	interface ConnectionListener {
		public void onDisconnected();
	}
	
	/**
	 * Device identifier
	 * @return the identifier
	 */
	public String getName();
	
	/**
	 * @return a data frame a previous read has finished
	 */
	public byte[] read() throws InterruptedException;
	
	/**
	 * Writes data toward the underlying accessory object
	 * 
	 * @param buffer data to send
	 * @return true if the data has been sent
	 */
	public boolean write(byte[] buffer);
	
	/**
	 * Close the accessory communication resources.
	 */
	public void close();

	/**
	 * Set the listener for disconnect notifications.
	 */
	public void setListener(ConnectionListener listener);
	
}
