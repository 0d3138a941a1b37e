package de.weltalor.umd.communication.response;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import de.weltalor.umd.R;
import de.weltalor.umd.telemetry.TimedJsonEntry;
import de.weltalor.umd.util.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Asynchrone Kommunikation mit dem Server. Die Referenz zum Context
 * ist beim Builder der Klasse hinterlegt und damit als Attribut
 * nicht mehr noetig.
 * Der Context wird fuer die Anzeige des Sanduhrdialogs benoetigt.
 */
public class AsyncRestTask extends AsyncTask {

  // Anzahl der erneuten Versuche beim Senden eines Requests nach
  // Netzwerkfehlern
  private int retryCount;

  /**
   * Progressdialog
   */
  private ProgressDialog progressDialog;

  /**
	 * Config-Daten fuer den Zugriff.
	 */
	protected AsyncRestRequestBuilder requestBuilder;

	/**
	 * Builder fuer die Konfiguration der asynchronen Kommunikation.
	 */
	public static class AsyncRestRequestBuilder {

		/**
		 * Counts retries after the first attempt, so one execution makes up to five attempts.
		 */
		protected int maxRetries = 4;

		/**
		 * Flag, ob waehrend des Requests ein Progressdialog angezeigt wird.
		 */
		protected boolean showProgress = true;

		/**
		 * Message, die waehrend des Sendens des
		 * Requests dem Benutzer angezeigt wird.
		 */
		protected String message = "Bitte warten...";

		/**
		 * Handler fuer die Antwort des Servers.
		 */
		protected ResponseCallback responseHandler;

		/**
		 * Timeout in Millisekunden fuer den HTTP-Client.
		 */
		protected int timeoutMillis = 30000;

		/**
		 * URL fuer den Endpunkt zur Kommunikation.
		 */
		protected URL url;

		/**
		 * Context des Programms (koennte die Aktivitaet sein, also fuer
		 * GUI-Elemente gedacht sein).
		 */
		protected Context context;

		/**
     * Konstruktor
     *
     * @param context Context der App. Darf nicht <code>null</code> sein,
     *     		wenn ein Progressdialog angezeigt werden soll.
     */
		public AsyncRestRequestBuilder(Context context) {
			super();

			this.context = context;
		}

		public AsyncRestRequestBuilder setResponseHandler(
				ResponseCallback newResponseHandler) {
			this.responseHandler = newResponseHandler;

			return this;
		}

		public AsyncRestRequestBuilder setUrl(String newUrl)
				throws MalformedURLException {
			this.url = new URL(newUrl);

			return this;
		}

		public AsyncRestRequestBuilder setShowProgress(boolean newShowProgress) {
			this.showProgress = newShowProgress;

			return this;
		}

		public AsyncRestTask build() {

			// Fails fast: a progress dialog needs a context, and url and responseHandler are
			// required.
			if ( (this.showProgress) &&
					 (this.context == null) ) {
				throw
					new IllegalArgumentException(
							"The async communication handler doesn't support null activity!");
			}

			if (this.url == null) {
				throw
					new IllegalArgumentException(
							"Invalid URL!");
			}

			if (this.responseHandler == null) {
				throw
					new IllegalArgumentException(
							"Invalid response handler defined: <null>!");
			}

			return new AsyncRestTask(this);
		}

		public int getMaxRetries() {
			return maxRetries;
		}

		public Context getContext() {
			return context;
		}

		public String getMessage() {
			return message;
		}

		public ResponseCallback getResponseHandler() {
			return this.responseHandler;
	  }

		public boolean isShowProgress() {
			return showProgress;
	  }
	}

	protected AsyncRestTask
		(AsyncRestRequestBuilder newConfiguration) {
		super();

		this.retryCount = 0;
    this.requestBuilder = newConfiguration;
	}

  /**
   * Versucht entsprechend der Maximalanzahl Sendewiederholungen zu senden
   * und gibt im Erfolgsfall eine Response zurueck, sonst eine
   * Errorresponse mit dem Timeout-Fehlertext.
   *
   * @param exception Exception, die den behandelten Fehler ausgeloest hat.
   * @param timedEntries alle Arten von Objekten, die in einen Json-String
   *     		umgesetzt werden koennen.
   * @return Response mit dem Ergebnis der Kommunikation.
   */
  private Response handleFailure(Exception exception, TimedJsonEntry... timedEntries)
  {
    Response response = null;

    // Each retry recurses through executeRequests. retryCount is reset only in onPreExecute, so
    // all failures of one run share the budget.
    if (this.retryCount < this.requestBuilder.getMaxRetries())
    {
      this.retryCount++;

      response = executeRequests(timedEntries);
    } else {
      Logger.errorWithThrowable(
          "AsyncRestCommunication",
          String.format("Failure reading response: %s", exception.getMessage()),
          exception);

      // Once retries run out, every retryable failure gets the timeout text, whatever its cause.
      response = this.requestBuilder.getResponseHandler().getErrorResponse(R.string.server_connection_timeout);
    }

    return response;
  }


	/**
	 * Fuehrt synchron die Kommunikation durch.
	 *
	 * @param timedEntry  Liste beliebiger Daten mit UMD-typischerweise
	 * 					      zeitlicher Wichtung.
	 * @return Antwort des Servers
	 */
	protected Response executeRequest(TimedJsonEntry timedEntry) {
		Response response = null;

	  // A null entry yields a null response, which deliverResult still passes to handleResponse.
	  if (timedEntry != null)
	  {
	    try
	    {
	      // Verbindung oeffnen
	      HttpClient restClient =
	      	CommunicationHelper.createHttpClient(
	      			this.requestBuilder.context,
	      			this.requestBuilder.url,
	      			this.requestBuilder.timeoutMillis);

	      // senden und Antwort holen
	      HttpPut
	        request = CommunicationHelper.createJsonPutRequest(this.requestBuilder.url, timedEntry);

	      HttpResponse
	        rawResponse = restClient.execute(request);

        // processResponse returns null when rawResponse is null.
        response = requestBuilder.getResponseHandler().processResponse(rawResponse, request);

	    } catch (MalformedURLException e)
	    {
	      // MalformedURLException is an IOException, so its clause must stay above the IOException
	      // clause. It is not retried.
	      Logger.errorWithThrowable(
	          "AsyncRestCommunication",
	          String.format("Malformed URL: %s", e.getMessage()),
	          e);

	      response = this.requestBuilder.getResponseHandler().getErrorResponse(R.string.server_connection_invalid_url);
	    } catch (SocketTimeoutException e) {
	      Logger.errorWithThrowable(
	          "AsyncRestCommunication",
	          String.format("Socket timeout: %s", e.getMessage()),
	          e);

	      response = handleFailure(e, timedEntry);
	    } catch (ConnectTimeoutException e) {
	      Logger.errorWithThrowable(
	          "AsyncRestCommunication",
	          String.format("Connection timeout: %s", e.getMessage()),
	          e);

	      response = handleFailure(e, timedEntry);
	    } catch (UnknownHostException e) {
	      Logger.errorWithThrowable(
	          "AsyncRestCommunication",
	          String.format("Unknown host: %s", e.getMessage()),
	          e);

	      response = handleFailure(e, timedEntry);
	    } catch (SSLPeerUnverifiedException e) {
	      // SSLPeerUnverifiedException and SSLHandshakeException extend SSLException, which
	      // extends IOException. Keep these clauses above the broader ones.
	      Logger.errorWithThrowable(
	          "AsyncRestCommunication",
	          String.format("ssl peer unverified exception: %s", e.getMessage()),
	          e);

	      response = handleFailure(e, timedEntry);
	    } catch (SSLHandshakeException e) {
	      Logger.errorWithThrowable(
	          "AsyncRestCommunication",
	          String.format("ssl handshake exception: %s", e.getMessage()),
	          e);

	      response = handleFailure(e, timedEntry);
	    } catch (SSLException e) {
	      Logger.errorWithThrowable(
	          "AsyncRestCommunication",
	          String.format("ssl exception: %s", e.getMessage()),
	          e);

	      response = handleFailure(e, timedEntry);
	    } catch (IOException e) {
	      Logger.errorWithThrowable(
	          "AsyncRestCommunication",
	          String.format("Failure reading response: %s", e.getMessage()),
	          e);

	      response = handleFailure(e, timedEntry);
	    } catch (Exception exception)
	    {
	      Logger.errorWithThrowable(
	          "AsyncRestCommunication",
	          exception.getMessage(), exception);

	      // Exceptions other than the I/O ones above are not retried.
	      response = this.requestBuilder.getResponseHandler().getErrorResponse(R.string.server_connection_unknown_error);
	    }
	  }

	  return response;
	}

	/**
	 * Sendet genau einen Request; mehr als ein Eintrag wird
	 * mit einer IllegalArgumentException abgelehnt.
	 *
	 * @param timedEntries  Liste beliebiger Daten mit UMD-typischerweise
	 * 						zeitlicher Wichtung.
	 * @return Antwort des Servers
	 */
	protected Response executeRequests(TimedJsonEntry... timedEntries) {
    Response response = null;

	  // A null array yields a null response.
	  if (timedEntries != null) {

		  // Exactly one entry is accepted. An empty array also throws, with the count 0 in the
		  // message.
		  if (timedEntries.length == 1) {
			    response =
			      executeRequest(timedEntries[0]);
			  } else {
	        throw new IllegalArgumentException(
			      String.format(
			        this.requestBuilder.context.getString(
		            R.string.server_request_illegal_arguments),
	          timedEntries.length));
			  }
	    }

	    return response;
	  }

	/**
	 * Uebergibt die Antwort an den Callback und
	 * schliesst ggf. den Progressdialog.
	 *
	 * @param responseObject  Antwort auf einen Request an den Server,
	 *                        der alle relevanten Daten enthaelt (Session, Erfolg)
	 */
	protected void deliverResult(Response responseObject) {
		try {
    	requestBuilder.getResponseHandler().handleResponse(responseObject);
    } finally {
      try
      {
      	// Runs in finally so the dialog closes even if the callback throws. Dismiss errors are
      	// logged, not rethrown.
      	if (this.requestBuilder.isShowProgress()) {
      		this.progressDialog.dismiss();
      	}
      } catch (Exception e)
      {
        Logger.errorWithThrowable("AsyncRestCommunication", e.getMessage(), e);
      }
    }
	}

	@Override
	protected Object doInBackground(Object[] timedEntries) {
		// The cast succeeds only if execute received an array whose runtime type is
		// TimedJsonEntry[] or a subtype of it.
		return this.executeRequests((TimedJsonEntry[]) timedEntries);
	}

	@Override
	protected void onPostExecute(Object responseObject) {
		this.deliverResult((Response) responseObject);
	}

	@Override
	protected void onPreExecute()
	{
    // Resets the retry budget before doInBackground runs.
    this.retryCount = 0;

    if (this.requestBuilder.isShowProgress())
    {
      this.progressDialog =
        new ProgressDialog(this.requestBuilder.getContext());

      this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      this.progressDialog.setMessage(this.requestBuilder.getMessage());
      this.progressDialog.setIndeterminate(true);
      // Not cancelable: the dialog stays until deliverResult dismisses it.
      this.progressDialog.setCancelable(false);

      this.progressDialog.show();
    }
  }

}
