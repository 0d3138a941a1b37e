/*
 * Listens to cellular service state and signal strength. A service state change can trigger a
 * country refresh from the network operator while GPS is off, and schedules a country update task
 * through the Scheduler: a repeating one soon after entering service, a one-shot one after a
 * longer delay otherwise. Signal strength readings are forwarded to the state machine. The
 * previous service state is kept in a static field, so every instance of this listener shares it.
 */
package de.weltalor.umd.env;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import de.weltalor.umd.env.country.CountryIdentifier;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.util.Scheduler;
import de.weltalor.umd.util.ServiceStateTask;
import de.weltalor.umd.util.TimerScheduler;

public class PhoneNetworkStateMonitor extends PhoneStateListener {
    private final Context context;
    /**
     * Static, so shared by all instances; null until the first non-null service state arrives.
     */
    private static ServiceState lastServiceState = null;
    private final Scheduler scheduler;

    public PhoneNetworkStateMonitor(Context context) {
        this(context, new TimerScheduler());
    }

    public PhoneNetworkStateMonitor(Context context, Scheduler scheduler) {
        this.context = context;
        this.scheduler = scheduler;
    }

    private void onCellularStateChanged(Context context, ServiceState serviceState) {
        // No previous state counts as out of service, so the first in-service report is treated as
        // leaving that state.
        int oldCellularState = (lastServiceState != null) ? lastServiceState.getState() : ServiceState.STATE_OUT_OF_SERVICE;
        int newCellularState = serviceState.getState();
        Logger.verbose("PhoneNetworkStateMonitor", "Cellular state changed from " + oldCellularState + " to " + newCellularState);

        // Only a change from out of service or powered off to emergency-only or in service counts,
        // and only while the overall state matches GPS_LOCATION_DISABLED.
        if (   ((oldCellularState == ServiceState.STATE_OUT_OF_SERVICE || oldCellularState == ServiceState.STATE_POWER_OFF)
                && (newCellularState == ServiceState.STATE_EMERGENCY_ONLY || newCellularState == ServiceState.STATE_IN_SERVICE))
                && EnvironmentStateEvent.matches(EnvironmentStateMachine.getInstance().getOverallState()
                 ,EnvironmentStateEvent.GPS_LOCATION_DISABLED)) {
            // If GPS state is 'disabled' use cell state to update the country information
            Logger.verbose("PhoneNetworkStateMonitor",
                                      "GPS is disabled. App country state will be determined by prodiver country code.");
            CountryIdentifier.getInstance().onProviderChanged(context);
        }

    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        if (serviceState == null) {
            return;
        }
        // Must run before lastServiceState is replaced below, since it compares against the
        // previous state.
        onCellularStateChanged(context, serviceState);

        // Every in-service report is handled; a non-service state is handled only when there was
        // no previous state or the previous one was in service, so repeated non-service reports
        // after the first are skipped.
        if(serviceState.getState() == ServiceState.STATE_IN_SERVICE)
            handleServiceState(serviceState);
            else if((lastServiceState==null) || ((lastServiceState!=null &&
                 lastServiceState.getState() == ServiceState.STATE_IN_SERVICE)))
                handleServiceState(serviceState);
        lastServiceState = serviceState;
    }

    private final void handleServiceState(ServiceState service) {
        if (service.getState() == ServiceState.STATE_IN_SERVICE) {
            scheduleCountryUpdate(service, true);
        } else {
            scheduleCountryUpdate(service, false);
        }
    }

    /**
     * Schedules a country information update before actual updating the application private
     * country data area. The update is only scheduled if there is no pending task, or if the
     * pending task has a different <code>repeat</code> value and could be cancelled.
     */
    private void scheduleCountryUpdate(final ServiceState serviceState, boolean repeat) {
        // Example: a repeating task is pending and service is lost; repeat false differs, so if
        // cancelCurrent succeeds a one-shot task is scheduled with delay 10000. Another in-service
        // report while the repeating task is pending schedules nothing.
        if (scheduler.getTask() == null
                || (scheduler.getTask().isRepeating() != repeat && scheduler.cancelCurrent())) {
            scheduler.schedule(new ServiceStateTask(serviceState, repeat, context),(repeat)?100:10000);
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        final Bundle extras = new Bundle();
        // The reading is passed in the Bundle under the key SignalStrength.
        extras.putParcelable("SignalStrength", signalStrength);
        EnvironmentStateMachine.getInstance().processEvent(this.context,
                extras, EnvironmentStateEvent.NETWORK_SIGNAL_STRENGTH_UPDATE);
    }

}
