/*
 * Read view of a positioned event: event, location and network ids, order, date, location, signal
 * info and the event, plus a location setter.
 */
package de.weltalor.umd.data.db.event;

public interface EventHolder {

	public Integer getEmergencyEventId();
	public Integer getLocationDataId(); 
	public Integer getNetworkDataId();
	public void setLocationData( LocationData data );  
	public Integer getPositionOrder();       
	public Long    getEventDate();
	public LocationData getLocationData();
	public SignalInfo getSignalInfo();
	
	public CorrelationEntry getEmergencyEvent();  

}
