package de.weltalor.umd.emergency2;

import de.weltalor.umd.event.EventMessage;
import de.weltalor.umd.event.NetworkMessage;
import de.weltalor.umd.event.PositionMessage;
import de.weltalor.umd.c.response.RoutingEmergencyResponse;
import de.weltalor.umd.data.db.event.CorrelationEntry;

/**
 * Create typical requests for different type of operations.
 */
public interface EmergencyRequestFactory {
	
	/**
	 * Creates a request for the emergency case.
	 * @param source source delivering the information to be stored
	 * @param holder correlation entry
	 */
	EventMessage createEmergencyRequest(final EmergencySignalSource source, final CorrelationEntry holder);
	
	/**
	 * Creates a request for live location update operation.
	 * @param source source delivering the information to be stored
	 * @param holder correlation entry
	 * @param response routing response
	 * @param abortTimestamp abort timestamp
	 */
	NetworkMessage createLocationRequest(final EmergencySignalSource source, final CorrelationEntry holder, final RoutingEmergencyResponse response, final long abortTimestamp);	
	
	/**
	 * Creates a request for position update operation.
	 * @param source source delivering the information to be stored
	 * @param holder correlation entry
	 * @param response routing response
	 * @param sourceID source ID
	 */
	PositionMessage createPositionRequest(final EmergencySignalSource source, final CorrelationEntry holder, final RoutingEmergencyResponse response, final int sourceID);	
	
}
