/*
 * Checked exception that wraps a RuntimeException as its cause; the String constructor builds that
 * wrapper, so getMessage returns the cause's toString.
 */
package de.weltalor.umd.emergency3;

public class EmergencyEventException extends Exception {

	public EmergencyEventException(String msg){
		this(new RuntimeException(msg));
	}		
	
	public EmergencyEventException(RuntimeException e){
		super(e);
	}
}
