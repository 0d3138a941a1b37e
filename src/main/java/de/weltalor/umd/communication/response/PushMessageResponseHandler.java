package de.weltalor.umd.communication.response;

import android.content.Context;

import de.weltalor.umd.R;
import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.c.response.PushMessagesResponse;
import de.weltalor.umd.data.db.event.UserAccount;
import de.weltalor.umd.domain.response.code.GetPushMessagesResponseCode;
import de.weltalor.umd.env.message.GcmMessageProcessor;
import de.weltalor.umd.env.message.MessageProcessor;
import de.weltalor.umd.env.message.PushMessage;
import de.weltalor.umd.layer.model.push.PushMessageCode;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.util.UserAccountType;

import org.json.JSONException;

/**
 * Handles the compound server response for push messages. It will delegate most of the logic to the
 * {@link MessageProcessor}.
 * 
 */
public class PushMessageResponseHandler extends AbstractResponseHandler {
    /**
     * Only the login and the account type are read from this, to address push messages about the
     * account itself.
     */
    private UserAccount accountStore;
    private MessageProcessor pushMessageStore;

    /**
     * Constructor.
     * 
     * @param context
     *            The context for the i18n.
     * @param accountStore
     *            The owner of the push messages to process.
     */
    public PushMessageResponseHandler(final Context context, UserAccount accountStore) {
        // The public constructor always uses the GcmMessageProcessor singleton. The processor can
        // only be chosen through the private constructor.
        this(context, accountStore, GcmMessageProcessor.getInstance());
    }

    /**
     * Constructor.
     * 
     * @param context
     *            The context for the i18n.
     * @param accountStore
     *            The owner of the push messages to process.
     * @param pushMessageStore
     *            Store or manager to be utilized for the processing of push messages.
     */
    private PushMessageResponseHandler(final Context context, UserAccount accountStore,
        MessageProcessor pushMessageStore) {
        super(context);

        this.accountStore = accountStore;
        this.pushMessageStore = pushMessageStore;
    }

    @Override
    protected Response createFailureResponse() {
        // An empty string replaces the message when there is no context, because
        // Response.Builder.build rejects a response with neither payload nor message.
        return new Response.Builder()
            .setErrorMessage(this.context != null ? this.context.getResources()
                .getString(R.string.get_all_push_messages_unknownerror) : "").build();
    }

    @Override
    protected Response createParseErrorResponse() {
        return new Response.Builder()
            .setErrorMessage(this.context != null ? this.context.getResources().getString(
                R.string.get_all_push_messages_processinganswer) : "").build();
    }

    @Override
    protected PushMessagesResponse parseBody(final StringBuilder jsonResponse) throws JSONException {
        return new PushMessagesResponse.Builder(jsonResponse.toString()).build();
    }

    /**
     * Extract and process JSON response. Delegates processing to the proper method in push message storage.
     * 
     * @param context
     *            Context for the i18n.
     * @param payload
     *            Response entity.
     * @return The id of the highest push message id processed with success in this method call for the given
     *         login user. 0 for no push messages were processed.
     */
    protected long storePushMessages(final Context context, final PushMessagesResponse payload) {
        // The result is the highest id among messages that processMessage accepted. A null id
        // counts as 0. For ids 5, 9 and 7 where 9 throws, the result is 7. Rejected or failing
        // messages do not stop the loop.
        long lastRecentMessageId = 0;
        if (context != null && payload != null && payload.getMessageList() != null
            && payload.getMessageList().size() > 0) {
            for (int i = 0; i < payload.getMessageList().size(); i++) {
                PushMessage pushMessage = (PushMessage) payload.getMessageList().get(i);
                if (pushMessage != null) {
                    try {
                        if (this.pushMessageStore.processMessage(context, pushMessage)) {
                            lastRecentMessageId =
                                Math.max(lastRecentMessageId,
                                    pushMessage.getId() != null ? pushMessage.getId().longValue() : 0);
                        }
                    } catch (Exception e) {
                        Logger.error("PushMessageResponseHandler", e.getMessage());
                    }
                }
            }
        }
        return lastRecentMessageId;
    }

    /**
     * Updates the last checked message id is not implemented in this class.
     * 
     * @param context
     *            Context for the i18n.
     * @param lastRecentMessageId
     *            The highest processed push message id.
     */
    private void updateLastMessageId(final Context context, long lastRecentMessageId) {
        /*
         * do nothing.
         */
    }

    /**
     * Handles the access denied reply from the server by locking the account of the user and resetting the
     * schedule for reading push messages.
     * 
     * @param context
     *            Context to access different services.
     */
    private void handleAccountLocked(final Context context) {
        try {
            final String loginName = this.accountStore.getLogin();
            final PushMessageCode code = PushMessageCode.ACCOUNT_LOCKED;
            final PushMessage pushMessage =
                new PushMessage.Builder().setLogin(loginName).setCode(code).build();
            this.pushMessageStore.processMessage(context, pushMessage);
            Logger.debug("PushMessageResponseHandler", "User locked by server side access denied reply!");
            // Polling is reset only after processMessage returns normally. Any exception skips the
            // reset and is only logged.
            this.pushMessageStore.schedulePolling(context, 0);
        } catch (Exception ex) {
            Logger.error("PushMessageResponseHandler", ex.getMessage());
        }
    }

    /**
     * Account was deactivated or deleted on the server and needs to be handled on the client side. A main user
     * gets deactivated, a guest user gets deleted.
     * 
     * The last processing step is to reset the schedule for reading push messages.
     * 
     * @param context
     *            Context to access different services.
     */
    private void handleAccountRemoval(final Context context) {
        try {
            final String loginName = this.accountStore.getLogin();
            // Any type other than MAIN_USER, including null, is handled as a guest account and
            // deleted.
            if (this.accountStore.getType() == UserAccountType.MAIN_USER) {
                final PushMessageCode code = PushMessageCode.ACCOUNT_DEACTIVATED;
                final PushMessage pushMessage =
                    new PushMessage.Builder().setLogin(loginName).setCode(code)
                        .setExtra(GcmMessageProcessor.CODE_3).build();
                this.pushMessageStore.processMessage(context, pushMessage);
                Logger.debug("PushMessageResponseHandler",
                    "Main user deactivated by server side access denied reply!");
            } else {
                final PushMessageCode code = PushMessageCode.GUEST_ACCOUNT_DELETED;
                final PushMessage pushMessage =
                    new PushMessage.Builder().setLogin(loginName).setCode(code).build();
                this.pushMessageStore.processMessage(context, pushMessage);
                Logger.debug("PushMessageResponseHandler",
                    "Guest user deleted by server side access denied reply!");
            }
            // This runs after whichever branch processed its message, so polling is reset for both
            // main and guest users.
            this.pushMessageStore.schedulePolling(context, 0);
        } catch (Exception ex) {
            Logger.error("PushMessageResponseHandler", ex.getMessage());
        }
    }

    /**
     * Use the current server timestamp to adjust the synchronization time for the login user.
     * 
     * @param context
     *            Context to access application state.
     * @param payload
     *            Response entity.
     */
    private void processPushMessages(final Context context, final PushMessagesResponse payload) {
        try {
            AccountManager accountManager = AccountManager.getInstance();
            // The server's timestamp is used, not the device clock. A failure here is logged at
            // info level and does not prevent storing the messages.
            accountManager.updateLastCheck(context, payload.getCurrentTimestamp());
        } catch (Exception exc) {
            Logger.info("PushMessageResponseHandler", exc.getMessage());
        }
    }

    @Override
    public void handleResponse(Response response) {
        if (response != null && response.getPayload() != null && this.context != null) {
            // The payload must be a PushMessagesResponse. The cast is outside the try blocks, so
            // any other type throws ClassCastException out of this method.
            if (((PushMessagesResponse) response.getPayload()).getCode() == GetPushMessagesResponseCode.SUCCESS) {
                try {
                    // The last-check time is updated before the messages are stored, and a failure
                    // while storing does not roll it back.
                    processPushMessages(this.context, (PushMessagesResponse) response.getPayload());
                    // store the list of push messages
                    long lastRecentMessageId =
                        storePushMessages(this.context, (PushMessagesResponse) response.getPayload());
                    updateLastMessageId(this.context, lastRecentMessageId);
                } catch (Exception ex) {
                    Logger.errorWithThrowable("PushMessageResponseHandler", ex.getMessage(), ex);
                }
            } else if (((PushMessagesResponse) response.getPayload()).getCode() == GetPushMessagesResponseCode.ERROR_ACCESS_DENIED) {
                // the user has no permission to check for push messages on the server
                handleAccountLocked(this.context);
            } else if (((PushMessagesResponse) response.getPayload()).getCode() == GetPushMessagesResponseCode.ERROR_UNAUTHORIZED
                || ((PushMessagesResponse) response.getPayload()).getCode() == GetPushMessagesResponseCode.ERROR_REGISTRATION_TIMESPAN) {
                // handle when the user account does not exist on the server any more
                handleAccountRemoval(this.context);
            } else if (((PushMessagesResponse) response.getPayload()).getCode() == GetPushMessagesResponseCode.ERROR_CONNECTION_REFUSED) {
                // getErrorResponse produces this code for timeouts, so a timeout only ends up
                // logged here.
                Logger.error("PushMessageResponseHandler",
                    "Connection refused! (e.g. due to data connection problems)");
            } else {
                Logger.error("PushMessageResponseHandler", String.format(
                    "Unsuccessful response to retrieve push messages: %s",
                    ((PushMessagesResponse) response.getPayload()).getCode()));
            }
        } else {
            Logger.error("PushMessageResponseHandler", "Unknown response to retrieve push messages.");
        }
    }

    @Override
    public Response getErrorResponse(int messageId) {
        final Response response;
        // Only the timeout message gets a payload, so handleResponse can branch on its code. For
        // every other message id the payload stays null and handleResponse logs an unknown
        // response.
        if (messageId == R.string.server_connection_timeout) {
            // especially in the case of timeouts like bad network connections, pass a error response
            PushMessagesResponse responsePayload = null;
            try {
                responsePayload =
                    new PushMessagesResponse.Builder(String.format("{status=\"%s\"}",
                        GetPushMessagesResponseCode.ERROR_CONNECTION_REFUSED.toString())).build();
            } catch (Exception exc) {
                // If the payload cannot be built, it stays null and the response carries only the
                // message. build still succeeds because the message is never null.
                Logger.error("PushMessageResponseHandler", exc.getMessage());
            }
            response =
                new Response.Builder()
                    .setErrorMessage(this.context != null ? this.context.getResources().getString(messageId)
                        : "").setPayload(responsePayload).build();
        } else {
            response =
                new Response.Builder()
                    .setErrorMessage(this.context != null ? this.context.getResources().getString(messageId)
                        : "").build();
        }

        return response;
    }
}
