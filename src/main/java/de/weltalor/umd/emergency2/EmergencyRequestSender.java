/*
 * Sends each kind of emergency message to a given URL and returns the matching parsed routing
 * response, or throws a temporary exception or a JSON error for the caller to handle.
 */
package de.weltalor.umd.emergency2;

import java.net.URL;

import de.weltalor.umd.event.EventMessage;
import de.weltalor.umd.event.NetworkMessage;
import de.weltalor.umd.event.PositionMessage;
import de.weltalor.umd.c.response.RoutingAbortResponse;
import de.weltalor.umd.c.response.RoutingEmergencyResponse;
import de.weltalor.umd.c.response.RoutingPositionResponse;
import de.weltalor.umd.emergency3.EmergencyEventTempException;

import org.json.JSONException;

public interface EmergencyRequestSender {

	RoutingPositionResponse sendPositionRequest(final URL url, final PositionMessage event) throws EmergencyEventTempException, JSONException;
	
	/**
	 * The returned response supplies the event ID that the follow-up requests use.
	 */
	RoutingEmergencyResponse sendEmergencyRequest(final URL url, final EventMessage event) throws EmergencyEventTempException, JSONException;
	
	RoutingAbortResponse sendAbortRequest(final URL url, final NetworkMessage event) throws EmergencyEventTempException, JSONException;
	
}
