package de.weltalor.umd.data.db.event;

/**
 * getNetworkId feeds an emergency event's network data id.
 */
public interface SignalInfo {
	
	Integer getCategoryId();
	
	Double getSignalStrength();

	Integer getNetworkId();
	
	void setNetworkId( Integer networkId );

	/*
	 * Column names of the NetworkData table for the values above (see NetworkDataVO).
	 */

	default Integer getNetworkType() {
		return getCategoryId();
	}

	default Double getNetworkStrength() {
		return getSignalStrength();
	}

	default Integer getNetworkDataId() {
		return getNetworkId();
	}

	default void setNetworkDataId( Integer networkDataId ) {
		setNetworkId( networkDataId );
	}

}
