/*
 * Numbers the EventType and EventActivation constants for switching, filling two ordinal-indexed
 * int arrays once in the static initializer.
 */
package de.weltalor.umd.layer.app.ui.emergency;

import de.weltalor.umd.util.EventActivation;
import de.weltalor.umd.layer.model.database.emergency.EventType;

/**
 * Maps event type and activation ordinals to the case indices used by switch statements.
 */
public final class EventSwitchMap {

    public static final int[] $SwitchMap$de$gdv$umd$util$EventType;
    public static final int[] $SwitchMap$de$gdv$umd$util$EventActivation;

    static {

        // EventType gets 1 to 5 in order from EMERGENCY to NONE. Because NONE is listed
        // explicitly, it has its own case number 5 instead of reading 0.
        $SwitchMap$de$gdv$umd$util$EventType = new int[EventType.values().length];

        {
            $SwitchMap$de$gdv$umd$util$EventType[EventType.EMERGENCY.ordinal()] = 1;

            $SwitchMap$de$gdv$umd$util$EventType[EventType.BREAKDOWN.ordinal()] = 2;
            $SwitchMap$de$gdv$umd$util$EventType[EventType.TEST.ordinal()] = 3;
            $SwitchMap$de$gdv$umd$util$EventType[EventType.CRASH.ordinal()] = 4;
            $SwitchMap$de$gdv$umd$util$EventType[EventType.NONE.ordinal()] = 5;
        }

        // EventActivation.NONE likewise gets its own number, 3. This differs from EventType.NONE's
        // 5 because each array is numbered independently.
        $SwitchMap$de$gdv$umd$util$EventActivation = new int[EventActivation.values().length];

        {
            $SwitchMap$de$gdv$umd$util$EventActivation[EventActivation.AUTOMATIC.ordinal()] = 1;
            $SwitchMap$de$gdv$umd$util$EventActivation[EventActivation.MANUAL.ordinal()] = 2;

           $SwitchMap$de$gdv$umd$util$EventActivation[EventActivation.NONE.ordinal()] = 3;
        }

    }

}
