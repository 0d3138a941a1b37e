package de.weltalor.umd.data.db.event;

import de.weltalor.umd.util.UserAccountAction;
import de.weltalor.umd.util.UserAccountStatus;
import de.weltalor.umd.util.UserAccountType;

/**
 * getSensor and setSensor link to a SensorEvent, and SensorEvent.getUserAccount links back.
 * EmergencyEventImpl.getUserAccount always returns null.
 */
public interface UserAccount {	

	Integer getUserAccountId();
	
	Integer getUserAccountGroupId();
	
	UserAccountAction getAction();
	
	void setPhoneNumber( String phoneNumber );
	
	/**
	 * @return the user account type
	 */
	UserAccountType getType();
	
	SensorEvent getSensor();

	String getName();
	
	String getEmail();
	
	String getLogin(); 
	
	String getPassword();
	
	void setPassword( String password );
	
	boolean isActive();  
	
	Long getTimestamp();
	
	void setSensor( SensorEvent sensor );

	UserAccountStatus getStatus();

	void setStatus( UserAccountStatus status );

	String getNote();

	/*
	 * Column names of the Account table for the values above (see UserAccountDataVO).
	 */

	/** Sid of the account row. */
	default Integer getSid() {
		return getUserAccountId();
	}

	default Integer getId() {
		return getSid();
	}

	default UserAccountType getAccountType() {
		return getType();
	}

	default String getLicensePlate() {
		return getEmail();
	}

	/** Server account id (AccountId column): the CONNECT packet's "ServerAccountId" and a guest's id on the sensor. */
	default String getAccountAlias() {
		return getLogin();
	}

	default SensorEvent getSensorData() {
		return getSensor();
	}

	default void setSensorData(SensorEvent sensor) {
		setSensor(sensor);
	}
	
}
