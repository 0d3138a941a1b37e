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
	
}
