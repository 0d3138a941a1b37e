package de.weltalor.umd.accessory.sensor;

/**
 * The processor calls getPrepare() to read the current connect mode. It returns null while no
 * connection is set up.
 */
public interface AccessoryStateListener {
	
	/**
	 * Connect to the given accessory.
	 * 
	 * @param accessory to connect to
	 * @param ready flag to keep a ready state
	 */
	public void connect(AccessoryConnection accessory, boolean ready);

	/**
	 * Handle of accessory disconnects.
	 */
	void onDisconnected2();

	/**
	 * Disconnect the accessory because the sensor interaction failed or is finished.
	 */
	void disconnect();
	
	/**
	 * @return A class which ensures the correct prepare of a connected accessory
	 */
	public AccessoryInteractionPrepare getPrepare();

}
