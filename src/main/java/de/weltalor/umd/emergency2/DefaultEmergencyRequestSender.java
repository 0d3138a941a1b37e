package de.weltalor.umd.emergency2;

import android.content.Context;

import de.weltalor.umd.telemetry.TimedJsonEntry;
import de.weltalor.umd.communication.response.CommunicationHelper;
import de.weltalor.umd.event.EventMessage;
import de.weltalor.umd.event.NetworkMessage;
import de.weltalor.umd.event.PositionMessage;
import de.weltalor.umd.c.response.RoutingAbortResponse;
import de.weltalor.umd.c.response.RoutingEmergencyResponse;
import de.weltalor.umd.c.response.RoutingPositionResponse;
import de.weltalor.umd.domain.response.code.RoutingAbortResponseCode;
import de.weltalor.umd.domain.response.code.RoutingEmergencyResponseCode;
import de.weltalor.umd.domain.response.code.RoutingPositionResponseCode;
import de.weltalor.umd.emergency3.EmergencyEventCriticalException;
import de.weltalor.umd.emergency3.EmergencyEventTempException;
import de.weltalor.umd.util.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class DefaultEmergencyRequestSender implements EmergencyRequestSender {
	
	private final Context context;
	
	/**
	 * Creates a default emergency sender instance.
	 * @param aContext application context
	 */
	public DefaultEmergencyRequestSender(final Context aContext) {
		this.context = aContext;
	}
	
	/**
	 * Executes an abort emergency operation.
	 * @param url URL containing the remote target
	 * @param rawEvent request instance
	 * @return response object containing the response
	 * @throws EmergencyEventCriticalException error definitely indicating a mistake somewhere in call logic
	 * @throws EmergencyEventTempException error indicating probably temporary issue
	 * @throws JSONException error caused by incorrect JSON string
	 */
	private RoutingAbortResponse executeAbortRequest(final URL url, final TimedJsonEntry rawEvent) throws EmergencyEventTempException, JSONException {
	    // send request
		final HttpResponse httpResponse = this.executeHttpRequest(rawEvent, url);
		// The body may be null if sending or reading failed; that case is handled by the check
		// below.
		final StringBuilder buffer = this.readResponseBody(httpResponse);
		
		// check response
		final RoutingAbortResponse response = buffer != null && buffer.length() > 0 ? new RoutingAbortResponse.Builder(buffer.toString()).build() : null;
		
		// A missing or empty body, or any code other than SUCCESS, is reported as a temporary
		// failure.
		if (response == null || response.getCode() != RoutingAbortResponseCode.SUCCESS) {
			throw new EmergencyEventTempException();
		}
		
		return response;
	}
	
	/**
	 * Reads the body content of a response instance.
	 * @param responseInstance response object
	 * @return buffer containing the content
	 */
	private StringBuilder readResponseBody(final HttpResponse responseInstance) {
		// Stays null if any step throws, since every exception is logged and swallowed here.
		StringBuilder buffer = null;
		
		try {
			final boolean isExpectedStatus = CommunicationHelper.isExpectedStatus(responseInstance);
			
			if (isExpectedStatus) {
				buffer = CommunicationHelper.readResponseBody(responseInstance);
			} else {
				// For an unexpected status the error message text is returned in place of a body
				// and goes to the response builder like any other body.
				buffer = CommunicationHelper.getHttpErrorMessage(this.context, responseInstance);
			}
		} catch (final Exception e) {
			Logger.errorWithThrowable("DefaultEmergencyRequestSendExecute", e.getMessage(), e);
		}
		return buffer;
	}
	
	private HttpResponse executeHttpRequest(final TimedJsonEntry rawEvent, final URL url) {
		HttpResponse httpResponse = null;
		
		// The specific IOException subclasses must be caught before IOException itself, or Java
		// rejects the later handlers as unreachable.
		try {
			try {
				// create client based on URL and use generated request
				httpResponse = CommunicationHelper.createHttpClient(this.context, url, 30000)
						.execute(CommunicationHelper.createJsonPutRequest(url, rawEvent));
			} catch (final MalformedURLException e) {
			    // incorrect URL
				throw new EmergencyEventCriticalException();
			} catch (final SocketTimeoutException e) {
			    // default Android connection timeout 
				throw new EmergencyEventTempException();
			} catch (final ConnectTimeoutException e) {
			    // user defined timeout
			    throw new EmergencyEventTempException();
			} catch (final SSLPeerUnverifiedException e) {
			    // temporary problem with SSLHandshake
			    throw new EmergencyEventTempException();
			} catch (final UnknownHostException e) {
			    // may be an offline state
			    throw new EmergencyEventTempException();
			} catch (final IOException e) {
				// Other I/O failures and any remaining exception are only logged, so the method
				// returns null and the caller's body check reports a temporary failure.
				Logger.errorWithThrowable("DefaultEmergencyRequestSendExecute", String.format("Failure reading response: %s", e.getMessage()), e);
			} catch (final Exception e) {
				Logger.errorWithThrowable("DefaultEmergencyRequestSendExecute", e.getMessage(), e);
			}
		} catch (final Throwable t) {
			// Whatever the inner handlers throw, including the undeclared critical exception, is
			// rethrown unchanged through sneakyThrow.
			throw sneakyThrow(t);
		}
		return httpResponse;
	}
	
	/**
	 * Executes a handcraft emergency operation.
	 * @param url URL containing the remote target
	 * @param rawEvent request instance
	 * @return response object containing the response
	 * @throws EmergencyEventCriticalException error definitely indicating a mistake somewhere in call logic
	 * @throws EmergencyEventTempException error indicating probably temporary issue
	 * @throws JSONException error caused by incorrect JSON string
	 */
	private RoutingEmergencyResponse executeEmergencyRequest(final URL url, final TimedJsonEntry rawEvent) throws EmergencyEventTempException, JSONException {
		// send request
		final HttpResponse httpResponse = this.executeHttpRequest(rawEvent, url);
		final StringBuilder buffer = this.readResponseBody(httpResponse);
		
		// check response
		final RoutingEmergencyResponse response = buffer != null && buffer.length() > 0 ? new RoutingEmergencyResponse.Builder(buffer.toString()).build() : null;
		
		// A missing or empty body, or any code other than SUCCESS, is reported as a temporary
		// failure.
		if (response == null || response.getCode() != RoutingEmergencyResponseCode.SUCCESS) {
			throw new EmergencyEventTempException();
		}
		
		return response;
	}
	
	/**
	 * Executes a position update operation.
	 * @param url URL containing the remote target
	 * @param rawEvent request instance
	 * @return response object containing the response
	 * @throws EmergencyEventCriticalException error definitely indicating a mistake somewhere in call logic
	 * @throws EmergencyEventTempException error indicating probably temporary issue
	 * @throws JSONException error caused by incorrect JSON string
	 */
	private RoutingPositionResponse executePositionRequest(final URL url, final TimedJsonEntry rawEvent) throws EmergencyEventTempException, JSONException {
		// send request
		final HttpResponse httpResponse = this.executeHttpRequest(rawEvent, url);
		final StringBuilder buffer = this.readResponseBody(httpResponse);
		
		// check response
		final RoutingPositionResponse response = buffer != null && buffer.length() > 0 ? new RoutingPositionResponse.Builder(buffer.toString()).build() : null;
		
		// A missing or empty body, or any code other than SUCCESS, is reported as a temporary
		// failure.
		if (response == null || response.getCode() != RoutingPositionResponseCode.SUCCESS) {
			throw new EmergencyEventTempException();
		}
		
		return response;
	}

	@Override
	public RoutingPositionResponse sendPositionRequest(final URL url, final PositionMessage event) throws EmergencyEventTempException, JSONException {
		return this.executePositionRequest(url, event);
	}
	
	@Override
	public RoutingEmergencyResponse sendEmergencyRequest(final URL url, final EventMessage event) throws EmergencyEventTempException, JSONException {
		return this.executeEmergencyRequest(url, event);
	}
	
	@Override
	public RoutingAbortResponse sendAbortRequest(final URL url, final NetworkMessage event) throws EmergencyEventTempException, JSONException {
		return this.executeAbortRequest(url, event);
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original throwable is thrown here. The return
		// type only lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}

}
