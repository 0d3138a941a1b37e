/*
 * Runs as a foreground service that starts sensor communication, listens for device-environment
 * and battery broadcasts, and watches telephony state. onCreate initializes the app and registers
 * the broadcast receivers once per service instance. Each start command attaches a telephony
 * listener chosen by platform level, creates a watchdog monitor and posts the foreground
 * notification for the current state machine state. When the user removes the task, the service
 * opens a keep-alive activity.
 */
package de.weltalor.umd.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;

import androidx.annotation.RequiresApi;

import de.weltalor.umd.accessory.sensor.AccessoryCommunicationManager;
import de.weltalor.umd.accessory.sensor.WatchDogMonitor;
import de.weltalor.umd.activity.KeepAliveActivity;
import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.env.BatteryMonitor;
import de.weltalor.umd.env.PhoneNetworkStateMonitor;
import de.weltalor.umd.env.SubscriptionInfoMonitor;
import de.weltalor.umd.env.SystemEnvironmentGuardian;
import de.weltalor.umd.env.platform.TelephonyControl;
import de.weltalor.umd.env.platform.TelephonyControlImpl;
import de.weltalor.umd.g.state.EnvironmentStateNotifier;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.Logger;

/**
 * {@link Service} that receives device state and battery changes and starts the sensor communication
 * while running in the foreground.
 */
public class SensorBackgroundService extends Service {

    private AccessoryCommunicationManager sensorBackend;

    /**
     * Receivers are registered on the service context with fresh instances that are not kept in
     * fields.
     */
    private void initReceivers() {
        registerEnvironmentReceiver();
        registerBatteryReceiver();
    }

    private void registerBatteryReceiver() {
        IntentFilter filter = createBatteryFilter();
        registerReceiver(new BatteryMonitor(), filter);
    }

    /**
     * Used below API 24; the listener reports service state and signal strength changes.
     */
    @SuppressWarnings("deprecation")
    private void startLegacyPhoneStateListener(){
        final TelephonyControl telephonyControl = new TelephonyControlImpl(getApplicationContext());
        telephonyControl.listen(new PhoneNetworkStateMonitor(getApplicationContext()),
                PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Only reached at API 24 or higher through the version check in onStartCommand.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void startSubscriptionListener() {

        SubscriptionInfoMonitor subscriptionInfoMonitor = new SubscriptionInfoMonitor(getApplicationContext());
        SubscriptionManager manager = SubscriptionManager.from(getApplicationContext());
        manager.addOnSubscriptionsChangedListener(subscriptionInfoMonitor);
    }

    private void registerEnvironmentReceiver() {
        IntentFilter filter = createEnvironmentFilter();
        registerReceiver(new SystemEnvironmentGuardian(), filter);
    }

    /**
     * Protected so a subclass can change the broadcasts received; ACTION_BATTERY_CHANGED is
     * sticky, so registration also delivers the last battery intent.
     */
    protected IntentFilter createBatteryFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        return filter;
    }

    protected IntentFilter createEnvironmentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction("de.weltalor.umd.env.PARALLEL_APPLICATION");
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        return filter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sensorBackend = AccessoryCommunicationManager.getInstance();
        // AppInitializer is initialized with the application context before communication starts
        // and before the receivers are registered.
        AppInitializer.getInstance().initialize(getApplicationContext());
        sensorBackend.startCommunication(getApplicationContext());

        initReceivers();
    }

    @Override
    public synchronized int onStartCommand(final Intent intent, final int flags, final int startId) {
        // API 24 is Build.VERSION_CODES.N, so the newer branch meets the RequiresApi level of
        // startSubscriptionListener.
        if(Build.VERSION.SDK_INT < 24) {
         startLegacyPhoneStateListener();
        } else {
            startSubscriptionListener();
        }
        // The instance is not stored; whatever it does comes from its constructor.
        new WatchDogMonitor();
        // Notification ID 10 identifies the foreground notification; its content comes from the
        // state machine's current state at the time of this call.
        startForeground(10, EnvironmentStateNotifier.getInstance().buildNotification(getApplicationContext(), EnvironmentStateMachine.getCurrentState()));

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @TargetApi(14)
    public void onTaskRemoved(Intent rootIntent) {
        Logger.debug("SensorBackgroundService", "onStartCommand->onTaskRemoved: " + ((rootIntent != null) ? rootIntent.toString() : "<null>"));

        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service, not
        // from an activity context.
        Intent alarmServiceIntent = new Intent(this, KeepAliveActivity.class);
        alarmServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(alarmServiceIntent);
    }
}
