package de.weltalor.umd.statehandler;

import android.content.Context;

/**
 * Payload of the state machine's messages (Message.obj) as read by the UI handlers: the context
 * the event was reported with and the event itself. Implemented by {@link EnvironmentStateInfo}.
 */
public interface EnvironmentStateData {

    Context getContext();

    EnvironmentStateEvent getEvent();
}
