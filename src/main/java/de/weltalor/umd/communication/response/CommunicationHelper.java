package de.weltalor.umd.communication.response;

import android.content.Context;
import android.util.Xml;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.helper.AndroidHelper;
import de.weltalor.umd.telemetry.TimedJsonEntry;
import de.weltalor.umd.ssl.SslFactoryProvider;
import de.weltalor.umd.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the response handlers for building PUT requests, reading bodies and
 * mapping HTTP status codes to messages.
 */
public class CommunicationHelper {
    /**
     * Build the message text for any server error response.
     * 
     * @param context
     *            Context reference for the i18n.
     * @param response
     *            HttpResponse object from the client request.
     * @return The localized error message or null if no context or response was passed.
     */
    public static final StringBuilder getHttpErrorMessage(Context context, HttpResponse response) {
        StringBuilder errorBuffer = null;
        if (context != null && response != null) {
            final int responseCode = response.getStatusLine().getStatusCode();
            Logger.error("CommunicationHelper", "Bad HTTP status response code: " + responseCode);
            // Every code below 400, including 2xx and 3xx, falls through to the unknown-error
            // text. For example, 503 gives the 5xx text and 404 gives the 4xx text.
            if (responseCode >= 500) {
                errorBuffer = new StringBuilder(context.getResources().getString(R.string.http_error_5xx));
            } else if (responseCode >= 400) {
                errorBuffer = new StringBuilder(context.getResources().getString(R.string.http_error_4xx));
            } else {
                errorBuffer =
                    new StringBuilder(context.getResources().getString(R.string.http_unknown_error));
            }
        }
        return errorBuffer;
    }

    /**
     * Create a fresh HttpClient.
     * 
     * @param context
     *            Context reference for the SSL socket factory.
     * @param url
     *            Request URL.
     * @param connectionTimeoutMillis
     *            Timeout for connecting as well as reading in milliseconds.
     * @return A fresh initialized HttpClient.
     */
    public static HttpClient createHttpClient(Context context, URL url, int connectionTimeoutMillis) {
        /*
         * Create a new HTTP parameter instance and set the same timeout for connecting as well as reading.
         */
        final BasicHttpParams params = new BasicHttpParams();
        // The same value bounds both the connect phase and each blocking socket read.
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutMillis);
        HttpConnectionParams.setSoTimeout(params, connectionTimeoutMillis);
        final SSLSocketFactory factory = SslFactoryProvider.getInstance().getSocketFactory(context);
        // The URL needs an explicit port. URL.getPort() returns -1 when there is none, and Scheme
        // rejects a port outside 1..65535.
        return AndroidHelper.createHttpClient(params, new Scheme("https", factory, url.getPort()));
    }

    /**
     * Creates the info message JSON request.
     * 
     * @param url
     *            URL to the remote server for the request.
     * @param message
     *            Message object from client.
     * @return The request to PUT.
     */
    public static HttpPut createJsonPutRequest(URL url, final TimedJsonEntry message) {
        try {
            // This sets the timestamp on the caller's message before serialising, so the JSON
            // carries the send time and the message object keeps it afterwards.
            message.setTimestamp(System.currentTimeMillis());
            final JSONObject jsonRequest = message.toJson();
            final HttpPut httpPutRequest = new HttpPut(url.toURI());

            httpPutRequest.setHeader("Content-Type", "application/json");
            // The header tells the server to close the connection after this exchange, so no
            // connection is kept for reuse.
            addConnectionCloseHeader(httpPutRequest);

            Logger.debug("CommunicationHelper", "Request URL: " + url.toString());
            Logger.debug("CommunicationHelper", "JSON request: " + jsonRequest.toString());
            final StringEntity httpEntity =
                new StringEntity(jsonRequest.toString(), "UTF-8");
            httpEntity.setContentType("application/json");
            httpPutRequest.setEntity(httpEntity);

            return httpPutRequest;
        } catch (URISyntaxException | JSONException exc) {
            // The checked exception is propagated unchanged without being declared. Callers see
            // the original URISyntaxException or JSONException type.
            throw CommunicationHelper.<RuntimeException>rethrowUnchecked(exc);
        }
    }

    /**
     * A null request is tolerated and returned as is. Any failure while adding the header is only
     * logged.
     */
    private static HttpPut addConnectionCloseHeader(HttpPut httpPut) {
        if (httpPut != null) {
            try {
                httpPut.addHeader("Connection", "close");
            } catch (Exception e) {
                Logger.info("CommunicationHelper", e.getMessage());
            }
        }
        return httpPut;
    }

    /**
     * Check, if the response was not a server error.
     * 
     * @param response
     *            HttpResponse object from server.
     * @return true if the response is a regular response to be processed.
     */
    public static final boolean isExpectedStatus(HttpResponse response) {
        // Only 200, 400, 401 and 500 return true, so for example 404 or 503 return false. A null
        // response also returns false.
        return response != null
            && (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine()
                .getStatusCode() == HttpStatus.SC_BAD_REQUEST
                || response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED
                || response.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR);
    }

    /**
     * Reads the response body from the HTTP response.
     * 
     * @param response
     *            HttpResponse object from client.
     * @return JSON response object from server.
     */
    public static final StringBuilder readResponseBody(HttpResponse response) {
        // Never returns null. A null response yields an empty builder.
        final StringBuilder jsonResponse = new StringBuilder();
        if (response != null) {
            final HttpEntity entity = response.getEntity();

            InputStream inputStream = null;
            try {
                inputStream = entity.getContent();
                final BufferedReader reader =
                    new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                try {
                    String jsonResponseLine = null;
                    // readLine drops line terminators, so the lines are joined without separators.
                    // This is harmless for JSON but not byte-exact.
                    while ((jsonResponseLine = reader.readLine()) != null) {
                        jsonResponse.append(jsonResponseLine);
                    }
                    Logger.debug("CommunicationHelper", "JSON response: " + jsonResponse);
                } finally {
                    reader.close();
                }
            } catch (IOException exc) {
                // The IOException is rethrown with its original type. The finally block below
                // still closes the stream first.
                throw CommunicationHelper.<RuntimeException>rethrowUnchecked(exc);
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception exc) {
                    // A failure while closing is only logged, so it never hides the result or an
                    // exception already in flight.
                    Logger.errorWithThrowable("CommunicationHelper", exc.getMessage(), exc);
                }
            }
        }
        return jsonResponse;
    }

    /**
     * Rethrows the given throwable unchanged, even a checked one, without declaring it.
     * 
     * @param thrown
     *            The throwable to rethrow.
     * @return Never returns, declared to allow a throw statement at the call site.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Because of erasure, the cast to T is unchecked and does nothing at run time, so any
        // Throwable leaves here unchanged. Callers write "throw" so the compiler sees that control
        // ends there.
        throw (T) thrown;
    }
}
