/*
 * Declares an empty abstract supertype shared by the event, network and position messages.
 */
package de.weltalor.umd.event;

public abstract class BaseMessage {

}
