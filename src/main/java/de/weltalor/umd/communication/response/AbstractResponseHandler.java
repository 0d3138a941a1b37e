package de.weltalor.umd.communication.response;

import android.content.Context;

import de.weltalor.umd.util.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONException;

/**
 * Container fuer Response-Callbacks, um auf den Eingang von Servicerequests
 * zu reagieren.
 */
public abstract class AbstractResponseHandler implements ResponseCallback {

	/**
	 * Application-Context, um Texte aus den Ressourcen zu laden.
	 */
	protected Context context;

  /**
   * Konstruktor
   *
   * @param context Context der App. Darf nicht <code>null</code> sein.
   */
	public AbstractResponseHandler(Context context) {
		super();

		if (context == null) {
			throw new IllegalArgumentException("Illegal context: null");
		}

		// The application context outlives any activity passed in. It is used here only to load
		// resource strings.
		this.context = context.getApplicationContext();
	}

  /**
   * Erzeugt eine Fehlerantwort aus der Fehlermeldung des Servers.
   *
   * @param rawResponse Nachricht vom Server mit unerwartetem Status.
   * @return Antwort mit der Fehlermeldung, ersatzweise "{}".
   */
  private Response buildResponse(HttpResponse rawResponse) {
  	// fasse die Nachricht zusammen,
  	// die entweder Fehler oder Exceptions enthaelt
  	StringBuilder body =
    	CommunicationHelper.getHttpErrorMessage(
    			this.context,
    			rawResponse);

		// "{}" stands in when the helper yields no message.
		Response.Builder responseBuilder = new Response.Builder();
		responseBuilder.setErrorMessage(body != null ? body.toString() : "{}");
		return responseBuilder.build();
	}

	/**
   * Erzeugt ein Error-Response mit einem definierten Fehlertext.
   *
   * @param errorMessage Ressourcen-ID des Fehlertextes.
   * @return Antwort mit der Fehlermeldung.
   */
  @Override
  public Response getErrorResponse(int errorMessage)
	{
  	Response.Builder responseBuilder = new Response.Builder();
  	// errorMessage is a string resource ID. An unknown ID throws Resources.NotFoundException.
  	responseBuilder.setErrorMessage(context.getResources().getString(errorMessage));
		return responseBuilder.build();
	}

	@Override
  public Response processResponse
		(HttpResponse rawResponse, HttpPut rawRequest)
  {
		// Stays null for a null rawResponse. An expected status yields the subclass-parsed
		// payload; any other status yields an error response built from the server message.
		Response responseObject = null;

		if (rawResponse != null) {
			try {
			  if (CommunicationHelper.
			  		isExpectedStatus(rawResponse)) {
	        StringBuilder rawBody =
	        	CommunicationHelper.
	        		readResponseBody(
	        				rawResponse);

	        Response.Builder responseBuilder = new Response.Builder();
	        Object rawResponseObject = parseBody(rawBody);
	        responseBuilder.setPayload(rawResponseObject);

	        responseObject = responseBuilder.build();
			  } else {
			    // The finally aborts the request even if building the error response throws. Abort
			    // failures are only logged.
			    try {
					  responseObject =
			    	  buildResponse(
			    			  rawResponse);
			    } finally {
			      // Request nur bei unerwartetem Status abbrechen
	          if (rawRequest != null) {
	      	    try {
	      		    rawRequest.abort();
	      	    } catch (Exception exception) {
	      		    Logger.info(
	        		    "AbstractAsyncResponseHandler", exception.getMessage());
	      	    }// try-catch
	          }// if
			    }// try-finally
		    }
		  } catch (JSONException jsonException) {
		  	// A JSONException from parseBody maps to the subclass parse-error response; any other
		  	// exception maps to its failure response.
		  	responseObject = createParseErrorResponse();

		  	Logger.errorWithThrowable(
	    		"AbstractAsyncResponseHandler", jsonException.getMessage(), jsonException);
			} catch (Exception exception) {
					responseObject = createFailureResponse();

	  		Logger.errorWithThrowable(
	    			"AbstractAsyncResponseHandler", exception.getMessage(), exception);
			}// try-catch
		}

		return responseObject;
	}

	protected abstract Response createFailureResponse();

	protected abstract Object parseBody(StringBuilder body)
			throws JSONException;

	protected abstract Response createParseErrorResponse();

}
