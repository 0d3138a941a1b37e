package de.weltalor.umd.emergency2;

import de.weltalor.umd.event.EventMessage;
import de.weltalor.umd.data.db.event.CorrelationEntry;
import de.weltalor.umd.data.db.event.EventHolder;

/**
 * Creates all database entries for an already reported accident.
 */
public interface EmergencyCallDaoFactory {

  /**
   * Marks any type of entry as cancelled.
   * @param holder entry to be updated
   * @return correlation entry holder updated
   */
  CorrelationEntry markAsCancelled(final CorrelationEntry holder);
  
  /**
   * Creates all required data to start and proceed an emergency call. The parameters for storage are covered
   * by the correlation entry as well. 
   * @param source data source
   * @param entry involved correlation entry
   * @param outgoingEventMessage event message object 
   * @return correlation entry holder
   */
  CorrelationEntry createEmergencyEvent(final EmergencySignalSource source, final CorrelationEntry entry, final EventMessage outgoingEventMessage);

  /**
   * Creates all required data to start and proceed an emergency call. Be aware that the correlation entry should be an intermediate entry.
   * Therefore a complete entry will be issued which contains a correlation ID reference. 
   * @param source data source
   * @param entry involved correlation entry
   * @param sourceID specifies the correlation ID to be stored
   * @return event holder
   */
	EventHolder createEmergencyLocation(final EmergencySignalSource source, final CorrelationEntry entry, final int sourceID);

}
