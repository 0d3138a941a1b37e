package de.weltalor.umd.data.db.event;

import de.weltalor.umd.util.SensorStatus;

/**
 * Contract of a stored sensor record (implemented by UserAccountCorrelationRecord / SensorDataVO).
 */
public interface SensorDataContract extends SensorEvent {

	/**
	 * Builder contract of a sensor record (implemented by
	 * UserAccountCorrelationRecord.UserAccountCorrelationRecordBuilder / SensorDataVO.SensorDataBuilder).
	 */
	interface Builder {

		/** MAC address of the sensor. */
		Builder setDeviceCode( String deviceCode );

		Builder setStatus( SensorStatus status );

		/** Registration date in milliseconds. */
		Builder setCreationTime( long creationTime );

		/** Whether the sensor is registered in the backend. */
		Builder setSynchronized( Boolean registeredInBackend );

		/** Links the account and takes over its id. */
		Builder setUserAccount( UserAccount userAccount );

		Builder setBluetoothProtocol( String protocolVersion );

		Builder setHardwareVersion( String hardwareVersion );

		/** Firmware major version. */
		Builder setSoftwareMajor( String softwareMajor );

		/** Firmware minor version. */
		Builder setSoftwareMinor( String softwareMinor );

		SensorEvent build();
	}
}
