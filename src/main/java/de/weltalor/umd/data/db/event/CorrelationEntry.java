package de.weltalor.umd.data.db.event;

import de.weltalor.umd.util.EventActivation;
import de.weltalor.umd.layer.model.database.emergency.EventType;
import de.weltalor.umd.vo.DeviceState;

import java.util.List;

/**
 * EmergencyEventImpl.equals and its copy constructor work only through these methods, so any
 * implementation can be compared or copied.
 */
public interface CorrelationEntry {

	/**
	 * EmergencyEventImpl narrows this value to int.
	 */
	void setEmergencyEventId(Long aEmergencyEventId);

	Integer getUserAccountId();

	Integer getEmergencyEventId();

	Integer getNetworkDataId();

	Long getEventDate();

	Integer getSequence();

	SignalInfo getSignalInfo();

	UserAccount getUserAccount();

	Boolean isCancelled();

	DeviceState getNetworkData();

	List getEventList();

	EventActivation getEventActivation();

	void setSmsCorrelationId( Integer smsCorrelationId ) ;

	/**
	 * @return all positions for this event
	 */
	public List getPositions();

	Integer getSmsCorrelationId();

	String getDescription();
	
	EventType getEventType();
	
	 void setSignalInfo( SignalInfo signalInfo );
	 
	 void setCancelled( Boolean aCancelled );

	Integer getCrashIndex();

	/**
	 * The firmware version is kept as the entry's sequence (stored as EventNumber).
	 */
	void setFirmwareVersion(Integer firmwareVersion);

	/**
	 * The event date is the timestamp entries are ordered by.
	 */
	default Long getTimestamp() {
		return getEventDate();
	}
}
