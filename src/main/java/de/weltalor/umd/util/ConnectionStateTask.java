package de.weltalor.umd.util;

import android.content.Context;

import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateReporter;

/**
 * State machine task passed to the timer scheduler implementation
 * ancestor class GuardedTask is derived from the java.util.TimerTask.
 *
 * This implementation takes care of the provided airplane and data connection
 * state reporting.
 */
public class ConnectionStateTask extends GuardedTask {
    private final EnvironmentStateReporter stateNotifier;
    private final ConnectivityChecker connectivity;
    private Context context;

    public ConnectionStateTask(ConnectivityChecker connectivityChecker, EnvironmentStateReporter stateReporter, boolean rerun, Context context) {
        super(rerun);
        connectivity = connectivityChecker;
        stateNotifier = stateReporter;
        this.context = context;
    }

    @Override
    protected void execute() {
        // Exactly one event is reported per run. Data is checked first, so an active connection is
        // reported even when airplane mode is on.
        if (connectivity.isDataEnabled(this.context)) {
            stateNotifier.reportEvent(context, EnvironmentStateEvent.DATA_CONNECTION_ACTIVE);
        } else {
            // with airplanemode- we know for sure that data service is not active
            final boolean airplaneMode = connectivity.isAirplaneModeEnabled(this.context);
            // Airplane mode is reported in place of DATA_CONNECTION_INACTIVE, giving listeners the
            // more specific cause.
            if (airplaneMode) {
                stateNotifier.reportEvent(context, EnvironmentStateEvent.AIRPLANE_MODE_ENABLED);
            } else {
                stateNotifier.reportEvent(context, EnvironmentStateEvent.DATA_CONNECTION_INACTIVE);
            }
        }
    }
}
