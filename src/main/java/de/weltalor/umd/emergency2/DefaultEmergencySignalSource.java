/*
 * Adapts the app's location guardian and environment state reporter to EmergencySignalSource. It
 * wraps the raw telephony signal strength and passes location requests through. Either dependency
 * may be null, and then the matching getter returns null.
 */
package de.weltalor.umd.emergency2;

import android.content.Context;
import android.telephony.SignalStrength;

import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.telemetry.SignalStrengthWrapper;
import de.weltalor.umd.env.AbstractLocationGuardian;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateReporter;
import de.weltalor.umd.vo.LocationWrapperVO;

public class DefaultEmergencySignalSource implements EmergencySignalSource {

    private final EnvironmentStateReporter stateHandler;

    private final AbstractLocationGuardian env;

    public DefaultEmergencySignalSource(final Context aContext) {
        // Binds the environment and state machine instances that the app holds at the moment of
        // construction.
        this(aContext, AppInitializer.getInstance().getEnvironment(), EnvironmentStateMachine.getInstance());
    }

    private DefaultEmergencySignalSource(final Context aContext, final AbstractLocationGuardian aLocationGuardian, final EnvironmentStateReporter anEnvironmentStateReporter) {
        this.env = aLocationGuardian;
        this.stateHandler = anEnvironmentStateReporter;
    }

    @Override
    public SignalStrengthWrapper getSignalStrength() {
        // Null when there is no reporter or it has no current reading; only a non-null reading is
        // wrapped.
        final SignalStrength signal = this.stateHandler != null ? this.stateHandler.getSignalStrength() : null;

        return signal != null ? new SignalStrengthWrapper(signal) : null;
    }

    /**
     * Synchronized on this instance, so concurrent location reads run one after another.
     */
    @Override
    public synchronized LocationWrapperVO[] getLocations(final int numberOfLocations, final boolean getBestMatches) {
        // The guardian always returns its newest accurate fixes; its flag would clear the history.
        return this.env != null ? this.env.getLastLocations(numberOfLocations, false) : null;
    }

}
