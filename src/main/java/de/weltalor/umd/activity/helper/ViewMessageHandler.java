package de.weltalor.umd.activity.helper;

import android.os.Message;
import android.view.View;

/**
 * This interface is used to process messages for a specific view.
 */
public interface ViewMessageHandler {

    /**
     * This method is used to process a message for a specific UI component.
     * @param data the UI component that triggered the event.
     */
    void handleViewMessage(final View data, final Message msg);
}
