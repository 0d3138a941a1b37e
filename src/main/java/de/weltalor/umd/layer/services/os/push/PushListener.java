package de.weltalor.umd.layer.services.os.push;

/**
 * Callback that receives only the message ID, never the message content.
 */
public interface PushListener {

    /**
     * Called with a push message ID.
     * 
     * @param messageId
     *            the ID of a push message.
     */
    void onMessageReceived(String messageId);
}
