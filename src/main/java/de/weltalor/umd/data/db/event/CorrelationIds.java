/*
 * Exposes the event, user account, sensor and account ids that tie one record to the others.
 */
package de.weltalor.umd.data.db.event;

public interface CorrelationIds {
	
	public Integer getEmergencyEventId();
	
	public Integer getUserAccountId(); 

	public Integer getSensorSid();

	public Integer getAccountSid();
}
