/*
 * Fills, once at class load, a table mapping EnvironmentStateEvent ordinals to case numbers 1 to
 * 5, so a switch can branch on EVENT_CASES[event.ordinal()].
 */
package de.weltalor.umd.layer.app.ui.settings;

import de.weltalor.umd.statehandler.EnvironmentStateEvent;

/**
 * Maps each EnvironmentStateEvent ordinal to its switch case index.
 */
public final class EnvironmentStateEventSwitchMap {
    /**
     * Constants not assigned below keep 0, which matches no case.
     */
    public static final int[] EVENT_CASES = new int[EnvironmentStateEvent.values().length];

    static {
        EVENT_CASES[EnvironmentStateEvent.SENSOR_SUCCESSFULLY_REGISTERED_IN_APP.ordinal()] = 1;
        EVENT_CASES[EnvironmentStateEvent.SENSOR_CONNECTED.ordinal()] = 2;
        EVENT_CASES[EnvironmentStateEvent.SENSOR_DISCONNECTED.ordinal()] = 3;
        EVENT_CASES[EnvironmentStateEvent.USER_CHANGED.ordinal()] = 4;
        EVENT_CASES[EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE.ordinal()] = 5;
    }
}
