/*
 * Builds a three-entry table in the static initializer that maps EnvironmentStateType ordinals to
 * case numbers 1 to 3, leaving any other type at 0.
 */
package de.weltalor.umd.layer.app.ui.debug;

import de.weltalor.umd.statehandler.EnvironmentStateType;

/**
 * Maps environment state type ordinals to the case indices used by switch statements.
 */
public final class EnvironmentStateTypeSwitchMap {
    public static final int[] $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateType;

    static {

        // For example, DEACTIVATED_NEW_APP_VERSION reads 3 regardless of its ordinal. A type that
        // is not listed reads 0 and matches none of these case numbers.
        $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateType = new int[EnvironmentStateType.values().length];
        {
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateType[EnvironmentStateType.DEACTIVATED.ordinal()] = 1;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateType[EnvironmentStateType.INACTIVE.ordinal()] = 2;
            $SwitchMap$de$gdv$umd$statehandler$EnvironmentStateType[EnvironmentStateType.DEACTIVATED_NEW_APP_VERSION.ordinal()] = 3;
        }

    }

}
