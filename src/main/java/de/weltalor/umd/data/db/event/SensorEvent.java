package de.weltalor.umd.data.db.event;

import de.weltalor.umd.util.SensorStatus;

/**
 * Declares the id, date, cancelled and description getters of CorrelationEntry, but does not
 * extend it.
 */
public interface SensorEvent  {

	public Integer getUserAccountId();

	public Integer getEmergencyEventId();

	public String getSensorCode();

	public void setSensorStatus(SensorStatus status);

	public SensorStatus getSensorStatus();

	public Long    getEventDate();

	public String getSensorName();

	public String     getSensorType();

	public String getSensorModel();

	public UserAccount getUserAccount(); 

	public Boolean isCancelled();

	public String getDescription();
}
