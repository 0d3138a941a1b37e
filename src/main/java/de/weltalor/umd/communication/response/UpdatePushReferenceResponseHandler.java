package de.weltalor.umd.communication.response;

import android.content.Context;

import de.weltalor.umd.R;
import de.weltalor.umd.c.response.UpdatePushReferenceResponse;
import de.weltalor.umd.event.ClientInfoMessage;
import de.weltalor.umd.domain.response.code.UpdatePushReferenceResponseCode;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.util.Logger;

import org.json.JSONException;

/**
 * Process the new push reference register which was requesting a push reference update on the server side for
 * the given user and device information.
 */
public class UpdatePushReferenceResponseHandler extends AbstractResponseHandler {
    /**
     * The new push reference in this message is stored locally only after the server confirms the
     * update.
     */
    private final ClientInfoMessage pushReference;

    /**
     * Constructor for the handler.
     * 
     * @param context
     *            The context for the i18n.
     * @param pushReference
     *            The user and device information with the new push reference to be updated on the server side.
     */
    public UpdatePushReferenceResponseHandler(Context context, ClientInfoMessage pushReference) {
        super(context);
        this.pushReference = pushReference;
    }

    @Override
    protected Response createFailureResponse() {
        return new Response.Builder()
            .setErrorMessage(
                context != null ? context.getResources().getString(R.string.update_push_reference_unknownerror) : "").build();
    }

    @Override
    protected Response createParseErrorResponse() {
        return new Response.Builder()
            .setErrorMessage(
                context != null ? context.getResources().getString(R.string.update_push_reference_processinganswer) : "").build();
    }

    @Override
    protected UpdatePushReferenceResponse parseBody(final StringBuilder jsonResponse) throws JSONException {
        return new UpdatePushReferenceResponse.Builder(jsonResponse.toString()).build();
    }

    /**
     * Nothing is stored unless the context is set, even when the server reports success.
     */
    @Override
    public void handleResponse(Response response) {
        if (response != null && response.getPayload() != null && context != null) {
            // The payload must be an UpdatePushReferenceResponse. Any other type throws
            // ClassCastException outside the try block.
            if (((UpdatePushReferenceResponse) response.getPayload()).getCode() == UpdatePushReferenceResponseCode.SUCCESS) {
                try {
                    // A failure while storing locally is only logged, so the server and the local
                    // store can disagree afterwards.
                    ServiceLocator.INSTANCE.getData().setPushRegistrationID(this.pushReference.getNewPushReference());
                } catch (Exception ex) {
                    Logger.errorWithThrowable("UpdatePushReferenceResponseHandler", ex.getMessage(), ex);
                }
            } else {
                // For every code other than SUCCESS, the locally stored reference stays unchanged.
                Logger.error("UpdatePushReferenceResponseHandler", String.format(
                    "Unsuccessful response to update the push reference update: %s",
                    ((UpdatePushReferenceResponse) response.getPayload()).getCode()));
            }
        } else {
            Logger.error("UpdatePushReferenceResponseHandler", "Unknown response to update the push messages.");
        }
    }
}
