package de.weltalor.umd.communication.response;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;

/**
 * Interface for the server response handling through a helper class.
 * 
 */
public interface ResponseCallback {
    /**
     * Callback method to handle the presentation of the response. Called as last step.
     * 
     * @param response
     *            Null for no response (messages presented elsewhere), No message for silent handling
     *            otherwise.
     */
    void handleResponse(Response response);

    /**
     * Process the server response. Parse the body to delegate the different response types to the actual handling
     * method. Called typically right after sending the request.
     * 
     * @param response
     *            A server response. If it's a server error it handles the error.
     * @param request
     *            The actual request send by the sender.
     * @return Holds either the payload or is a holder for the presented message to the user like a confirmation
     *         dialog or error information.
     */
    Response processResponse(HttpResponse response, HttpPut request);

    /**
     * Returns the error message after an error and in case of a failed http status response.
     * 
     * @param messageId
     *            Resource reference for the actual message.
     * @return Holds a message to be shown to the user.
     */
    Response getErrorResponse(int messageId);
}
