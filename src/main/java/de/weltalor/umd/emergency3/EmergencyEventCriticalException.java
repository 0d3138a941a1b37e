/*
 * Checked exception without fields whose message is always the fixed text of its class name.
 */
package de.weltalor.umd.emergency3;

public class EmergencyEventCriticalException extends Exception {

	public EmergencyEventCriticalException () {
		super ("EmergencyEventCriticalException");
	}
	
}
