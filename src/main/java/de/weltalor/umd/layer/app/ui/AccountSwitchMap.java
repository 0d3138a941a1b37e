/*
 * Holds three ordinal-to-case-number tables, for AccountState, AccountType and
 * EnvironmentStateEvent, each built on its own in one static initializer. Each table is an int
 * array sized by its enum's values() and indexed by ordinal(). Listed constants get consecutive
 * numbers from 1 in assignment order, and every other slot keeps the default 0.
 */
package de.weltalor.umd.layer.app.ui;

import de.weltalor.umd.layer.model.database.account.AccountState;
import de.weltalor.umd.layer.model.database.account.AccountType;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;

/**
 * Maps account and environment enum ordinals to the case indices used by switch statements.
 */
public final class AccountSwitchMap {

    /**
     * Case numbers are specific to each table. AccountStateSwitchMap gives DEACTIVATED the number
     * 1, while this table gives it 2.
     */
    public static final int[] $SwitchMap$de$gdv$umd$layer$model$database$account$AccountState;
    public static final int[] $SwitchMap$de$gdv$umd$layer$model$database$account$AccountType;
    public static final int[] $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent;

    static {

        $SwitchMap$de$gdv$umd$layer$model$database$account$AccountState = new int[AccountState.values().length];

        {
            $SwitchMap$de$gdv$umd$layer$model$database$account$AccountState[AccountState.ACTIVE.ordinal()] = 1;
            $SwitchMap$de$gdv$umd$layer$model$database$account$AccountState[AccountState.DEACTIVATED.ordinal()] = 2;
            $SwitchMap$de$gdv$umd$layer$model$database$account$AccountState[AccountState.IN_REGISTRATION.ordinal()] = 3;
        }

        // AccountType has two mapped constants, MAIN_USER as 1 and GUEST as 2. Any other
        // AccountType constant reads 0.
        $SwitchMap$de$gdv$umd$layer$model$database$account$AccountType = new int[AccountType.values().length];

        {
            $SwitchMap$de$gdv$umd$layer$model$database$account$AccountType[AccountType.MAIN_USER.ordinal()] = 1;
            $SwitchMap$de$gdv$umd$layer$model$database$account$AccountType[AccountType.GUEST.ordinal()] = 2;
        }
        // Only nine EnvironmentStateEvent constants are numbered here. Events such as
        // AIRPLANE_MODE_ENABLED, which EnvironmentStateEventSwitchMap numbers, read 0 in this
        // table.
        $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent = new int[EnvironmentStateEvent.values().length];

        {
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.USER_CHANGED.ordinal()] = 1;

            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.ACCOUNT_DATA_CHANGED_MESSAGE.ordinal()] = 2;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE.ordinal()] = 3;

            // The positions get 4 (international) and 5 (national) here.
            // EnvironmentStateEventSwitchMap gives NATIONAL_POSITION 3 and INTERNATIONAL_POSITION
            // 4, so numbers from one table cannot stand in for the other.
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.INTERNATIONAL_POSITION.ordinal()] = 4;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.NATIONAL_POSITION.ordinal()] = 5;

            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.SENSOR_CONNECTION_ESTABLISHING.ordinal()] = 6;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.SENSOR_REGISTRATION_INITIATED.ordinal()] = 7;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.SENSOR_CONNECTED.ordinal()] = 8;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateEvent[EnvironmentStateEvent.SENSOR_DISCONNECTED.ordinal()] = 9;
        }


    }



}
