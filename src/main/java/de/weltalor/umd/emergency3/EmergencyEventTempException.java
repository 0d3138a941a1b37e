/*
 * Checked exception without fields whose message is always the fixed text of its class name.
 */
package de.weltalor.umd.emergency3;

public class EmergencyEventTempException extends Exception {

    public EmergencyEventTempException () {
        super ("EmergencyEventTempException");
    }
    
}
