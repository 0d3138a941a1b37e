/*
 * Builds one table from EnvironmentStateEvent ordinals to case numbers 1 to 24, filled once in the
 * static initializer. The events come in twelve pairs, and each pair gets two adjacent numbers,
 * for example AIRPLANE_MODE_ENABLED 1 and AIRPLANE_MODE_DISABLED 2. Events that are not listed,
 * such as USER_CHANGED, keep the array default 0.
 */
package de.weltalor.umd.layer.app.ui.overview;

import de.weltalor.umd.statehandler.EnvironmentStateEvent;

/**
 * Maps environment state event ordinals to the case indices used by switch statements.
 */
public final class EnvironmentStateEventSwitchMap {
    /**
     * The array length comes from values(), so every ordinal indexes in range. The table is shared
     * by all code that reads this public field.
     */
    public static final int[] $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent;

    static {

        $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent = new int[EnvironmentStateEvent.values().length];
        {
            // Numbers run in assignment order, not ordinal order. AIRPLANE_MODE_ENABLED reads 1
            // even if other events have lower ordinals.
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.AIRPLANE_MODE_ENABLED.ordinal()] = 1;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.AIRPLANE_MODE_DISABLED.ordinal()] = 2;


            // NATIONAL_POSITION is 3 and INTERNATIONAL_POSITION is 4 here, while AccountSwitchMap
            // numbers them 5 and 4. Values from the two tables must not be mixed.
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.NATIONAL_POSITION.ordinal()] = 3;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.INTERNATIONAL_POSITION.ordinal()] = 4;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.TELEPHONE_NETWORK_AVAILABLE.ordinal()] = 5;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.TELEPHONE_NETWORK_NOT_AVAILABLE.ordinal()] = 6;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.SIM_VALID.ordinal()] = 7;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.SIM_INVALID.ordinal()] = 8;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.BLUETOOTH_ENABLED.ordinal()] = 9;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.BLUETOOTH_DISABLED.ordinal()] = 10;



            // SENSOR_CONNECTED and SENSOR_DISCONNECTED read 11 and 12.
            // SENSOR_CONNECTION_ESTABLISHING and SENSOR_REGISTRATION_INITIATED are not listed
            // here, so they read 0.
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.SENSOR_CONNECTED.ordinal()] = 11;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.SENSOR_DISCONNECTED.ordinal()] = 12;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.DATA_CONNECTION_ACTIVE.ordinal()] = 13;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.DATA_CONNECTION_INACTIVE.ordinal()] = 14;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.GPS_LOCATION_ENABLED.ordinal()] = 15;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.GPS_LOCATION_DISABLED.ordinal()] = 16;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.WLAN_LOCATION_ENABLED.ordinal()] = 17;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.WLAN_LOCATION_DISABLED.ordinal()] = 18;

            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.CURRENT_USER_IS_ACTIVE.ordinal()] = 19;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.CURRENT_USER_IS_INACTIVE.ordinal()] = 20;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.PHONE_NUMBER_VALIDATED.ordinal()] = 21;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.PHONE_NUMBER_NOT_VALIDATED.ordinal()] = 22;

            // The last pair takes 23 and 24, the highest numbers in the table. A newly added event
            // needs its own assignment here, or it reads 0.
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.APP_UPDATE_IS_REQUIRED.ordinal()] = 23;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.APP_UPDATE_IS_NOT_REQUIRED.ordinal()] = 24;

        }

    }

}
