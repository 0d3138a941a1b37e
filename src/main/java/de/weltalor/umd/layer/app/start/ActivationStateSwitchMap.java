/*
 * Builds a lookup table, once when the class is initialised, from each ActivationState ordinal to
 * a small case number, so that code switching on activation state can branch on a dense int. The
 * table is a public array and is filled entirely in the static block.
 */
package de.weltalor.umd.layer.app.start;

import de.weltalor.umd.layer.model.sharedPreferences.ActivationState;

/**
 * Maps activation state ordinals to the case indices used by switch statements.
 */
public final class ActivationStateSwitchMap {

    /**
     * Indexed by ActivationState.ordinal(). The values 1 to 9 follow the order of the assignments
     * below, not the ordinal order of the constants.
     */
    public static final int[] $SwitchMap$de$gdv$umd$layer$model$sharedPreferences$ActivationState;

    static {

        // Sizing the array by values().length keeps every ordinal in range. Slots that are not
        // assigned stay 0, and no case number here uses 0.
        $SwitchMap$de$gdv$umd$layer$model$sharedPreferences$ActivationState = new int[ActivationState.values().length];

        {
            // For example, map[INITIAL.ordinal()] reads 1 and map[FULL_ACCESS.ordinal()] reads 9,
            // whatever ordinals those constants have.
            $SwitchMap$de$gdv$umd$layer$model$sharedPreferences$ActivationState[ActivationState.INITIAL.ordinal()] = 1;
            $SwitchMap$de$gdv$umd$layer$model$sharedPreferences$ActivationState[ActivationState.REGISTER_ACCOUNT.ordinal()] = 2;
            $SwitchMap$de$gdv$umd$layer$model$sharedPreferences$ActivationState[ActivationState.REGISTER_LICENSE_PLATE.ordinal()] = 3;

            $SwitchMap$de$gdv$umd$layer$model$sharedPreferences$ActivationState[ActivationState.FUNCTION_TEST.ordinal()] = 4;

            $SwitchMap$de$gdv$umd$layer$model$sharedPreferences$ActivationState[ActivationState.FUNCTION_TEST_CALL_IN_PROGRESS.ordinal()] = 5;
            $SwitchMap$de$gdv$umd$layer$model$sharedPreferences$ActivationState[ActivationState.FUNCTION_TEST_AWAITING_RESULT.ordinal()] = 6;

            $SwitchMap$de$gdv$umd$layer$model$sharedPreferences$ActivationState[ActivationState.FUNCTION_TEST_NEGATIVE_RESULT.ordinal()] = 7;
            $SwitchMap$de$gdv$umd$layer$model$sharedPreferences$ActivationState[ActivationState.FUNCTION_TEST_POSITIVE_RESULT.ordinal()] = 8;

            $SwitchMap$de$gdv$umd$layer$model$sharedPreferences$ActivationState[ActivationState.FULL_ACCESS.ordinal()] = 9;
        }

    }

}
