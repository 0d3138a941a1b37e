/*
 * Maps only two AccountState constants, DEACTIVATED to 1 and NOT_VALID_YET to 2, in an
 * ordinal-indexed array filled when the class is initialised.
 */
package de.weltalor.umd.layer.app.ui.overview;

import de.weltalor.umd.layer.model.database.account.AccountState;

/**
 * Maps account state ordinals to the case indices used by switch statements.
 */
public final class AccountStateSwitchMap {

    public static final int[] $SwitchMap$de$gdv$umd$layer$model$database$account$AccountState;

    static {

        // ACTIVE and IN_REGISTRATION are not assigned, so their slots stay 0 and match neither
        // case number.
        $SwitchMap$de$gdv$umd$layer$model$database$account$AccountState = new int[AccountState.values().length];

        {
            $SwitchMap$de$gdv$umd$layer$model$database$account$AccountState[AccountState.DEACTIVATED.ordinal()] = 1;
            $SwitchMap$de$gdv$umd$layer$model$database$account$AccountState[AccountState.NOT_VALID_YET.ordinal()] = 2;
        }


    }

}
