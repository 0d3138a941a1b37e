/*
 * Links an event to a location, with a settable order and event reference.
 */
package de.weltalor.umd.data.db.event;

public interface EventPosition {
	
	Integer getLocationDataId();
	
	Integer getEmergencyEventId();
	
	void setEmergencyEvent( CorrelationEntry event );

	Integer getPositionOrder();

	LocationData getLocationData();

	void setPositionOrder( Integer positionOrder );
}
