/*
 * Exposes a sensor record through event-style getters, and its default methods map the sensor
 * table's column names onto them: the sid is the emergency event id, the account sid is the user
 * account id, the MAC address is the sensor type, and so on.
 */
package de.weltalor.umd.data.db.event;

import de.weltalor.umd.util.SensorStatus;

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

	/*
	 * Column names of the Sensor table for the values above (see SensorDataVO.SensorDataBuilder).
	 */

	/** Sid of the sensor row. */
	public default Integer getSid() {
		return getEmergencyEventId();
	}

	/**
	 * Chains through getSid, so overriding getSid changes both.
	 */
	public default Integer getId() {
		return getSid();
	}

	/** Sid of the account the sensor belongs to. */
	public default Integer getAccountSid() {
		return getUserAccountId();
	}

	public default Long getRegistrationDate() {
		return getEventDate();
	}

	public default String getHardwareVersion() {
		return getSensorModel();
	}

	/**
	 * The software version getters below chain through these, so overriding
	 * getFirmwareVersionMajor or Minor also changes getSoftwareMajor or Minor.
	 */
	public default String getFirmwareVersionMajor() {
		return getSensorName();
	}

	public default String getFirmwareVersionMinor() {
		return getSensorCode();
	}

	public default String getSoftwareMajor() {
		return getFirmwareVersionMajor();
	}

	public default String getSoftwareMinor() {
		return getFirmwareVersionMinor();
	}

	public default String getProtocolVersion() {
		return getDescription();
	}

	public default String getBluetoothProtocol() {
		return getProtocolVersion();
	}

	public default String getMacAddress() {
		return getSensorType();
	}

	public default SensorStatus getState() {
		return getSensorStatus();
	}

	public default SensorStatus getStatus() {
		return getSensorStatus();
	}

	public default void setStatus(SensorStatus status) {
		setSensorStatus(status);
	}

	/** Whether the sensor is registered in the backend. */
	public default Boolean getRegisteredInBackend() {
		// The backend flag is read from isCancelled, and isSynchronized returns the same value
		// through this method.
		return isCancelled();
	}

	public default Boolean isSynchronized() {
		return getRegisteredInBackend();
	}
}
