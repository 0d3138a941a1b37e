package de.weltalor.umd.data.db.event;

/**
 * getNetworkId feeds an emergency event's network data id.
 */
public interface SignalInfo {
	
	Integer getCategoryId();
	
	Double getSignalStrength();

	Integer getNetworkId();
	
	void setNetworkId( Integer networkId );

}
