package de.weltalor.umd.env;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;

import androidx.annotation.RequiresApi;

import de.weltalor.umd.env.platform.TelephonyControlImpl;
import de.weltalor.umd.util.Logger;

/**
 * Listener for subscription changes (API level 24 and above) that briefly registers a
 * {@link PhoneNetworkStateMonitor} for service state and signal strength updates.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class SubscriptionInfoMonitor extends SubscriptionManager.OnSubscriptionsChangedListener {

    private final TelephonyControlImpl stateListenerRegistry;
    private final PhoneNetworkStateMonitor phoneStateListener;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this object must be
     * created on a Looper thread.
     */
    private final android.os.Handler handler = new Handler();
    private String logTag = "SubscriptionInfoMonitor";

    private final Runnable triggerTask = new Runnable() {
        @Override
        public void run() {
            Logger.verbose(logTag, "Trigger PhoneStateListener");
            // Registering causes the current service state and signal strength to be delivered.
            // The listener is then removed so it does not keep receiving updates.
            stateListenerRegistry.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            stateListenerRegistry.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    };

    public SubscriptionInfoMonitor(Context context) {
        this.stateListenerRegistry = new TelephonyControlImpl(context);
        this.phoneStateListener = new PhoneNetworkStateMonitor(context);
    }

    /**
     * Re-registers the phone state listener after 5 seconds, so that the current service state
     * and signal strength are delivered again.
     */
    @Override
    public void onSubscriptionsChanged() {
        Logger.verbose(logTag, "onSubscriptionsChanged");
        // Each change posts another run; earlier posts are not removed, so several changes within
        // 5 s trigger several runs.
        handler.postDelayed(triggerTask, 5000);
        super.onSubscriptionsChanged();
    }

}
