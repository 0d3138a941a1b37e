/*
 * A timer task that, when run, turns one captured telephony ServiceState into state-machine
 * events. STATE_IN_SERVICE reports network available together with SIM valid, and any other state
 * reports network not available. The state is fixed at construction, so each task reports the
 * snapshot it was built with.
 */
package de.weltalor.umd.util;

import android.content.Context;
import android.telephony.ServiceState;

import de.weltalor.umd.env.platform.TelephonyControl;
import de.weltalor.umd.env.platform.TelephonyControlImpl;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateReporter;

/**
 * State machine task passed to the timer scheduler implementation
 * ancestor class GuardedTask is derived from the java.util.TimerTask.
 *
 * This implementation takes care of the telephone network state reporting.
 */
public class ServiceStateTask extends GuardedTask {
    private final EnvironmentStateReporter stateNotifier;
    private final ServiceState serviceState;
    private final Context context;

    public ServiceStateTask(ServiceState currentServiceState, boolean rerun, Context context) {
        // Convenience constructor that wires in the process-wide EnvironmentStateMachine instance
        // as the reporter.
        this(EnvironmentStateMachine.getInstance(), new TelephonyControlImpl(context), currentServiceState, rerun, context);
    }

    public ServiceStateTask(EnvironmentStateReporter stateReporter, TelephonyControl telephony, ServiceState currentServiceState, boolean rerun, Context context) {
        super(rerun);
        stateNotifier = stateReporter;
        serviceState = currentServiceState;
        this.context = context;
    }

    private void reportServiceState(ServiceState serviceState) {
        // A null state reports nothing.
        if (serviceState != null) {
            // Every state other than STATE_IN_SERVICE, such as out of service or emergency only,
            // counts as no network.
            if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
                stateNotifier.reportEvents(context, EnvironmentStateEvent.TELEPHONE_NETWORK_AVAILABLE, EnvironmentStateEvent.SIM_VALID);
            } else {
                stateNotifier.reportEvent(context, EnvironmentStateEvent.TELEPHONE_NETWORK_NOT_AVAILABLE);
            }
        }
    }

    @Override
    protected void execute() {
        reportServiceState(serviceState);
    }
}
