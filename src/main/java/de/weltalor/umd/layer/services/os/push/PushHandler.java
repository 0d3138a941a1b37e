package de.weltalor.umd.layer.services.os.push;

import android.content.Context;

/**
 * Source of push messages; a registered listener is told the ID of each message.
 */
public interface PushHandler {

    /**
     * Register to receive messages.
     *
     * @param context
     *
     * @param listener {@link PushListener}
     */
    void register(Context context, PushListener listener);

}
