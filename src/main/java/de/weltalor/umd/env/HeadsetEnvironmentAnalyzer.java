package de.weltalor.umd.env;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import de.weltalor.umd.core.ServiceLocator;

import java.util.List;

/**
 * Utility object which analyzes the headset state.
 */
public class HeadsetEnvironmentAnalyzer implements Cloneable {
    /**
     * Null until the profile proxy connects and after it disconnects; set and cleared only by the
     * service listener.
     */
    private BluetoothHeadset headset;
    private boolean initialized = false;

    /**
     * Holder for the singleton instance of the <code>HeadsetEnvironmentAnalyzer</code>. This
     * instances maybe only created on the first call of <code>getInstance()</code>.
     *
     */
    private static final class InstanceHolder {
        /**
         * Holder idiom: class loading creates the instance lazily and once, on the first
         * getInstance().
         */
        public static final HeadsetEnvironmentAnalyzer INSTANCE = new HeadsetEnvironmentAnalyzer();
    }

    public static HeadsetEnvironmentAnalyzer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private HeadsetEnvironmentAnalyzer() {
    }

    /**
     * Failsafe singleton pattern: the clone method should never be called
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException(
                "Illegal attempt to clone the HeadsetEnvironmentAnalyzer singleton!");
    }

    /**
     * Registers a new {@link BluetoothHeadset} warpper proxy
     */
    @TargetApi(11)
    public synchronized void connectHeadsetProxy(Context context) {
        // Runs once per process. initialized is set before the proxy connects, so
        // isHeadsetConnected returns false until onServiceConnected has run.
        if (!initialized && Build.VERSION.SDK_INT >= 11 && context != null) {
            ServiceLocator.INSTANCE.getBluetoothService().getProfileProxy(
                    context, new HeadsetServiceListener(), BluetoothProfile.HEADSET);
            initialized = true;
        }
    }

    /**
     * {@link BluetoothProfile.ServiceListener} for the connected {@link BluetoothHeadset} profile
     */
    @TargetApi(11)
    private final class HeadsetServiceListener implements BluetoothProfile.ServiceListener {
        /*
         * (non-Javadoc)
         *
         * @see
         * android.bluetooth.BluetoothProfile.ServiceListener#onServiceConnected(int,
         * android.bluetooth.BluetoothProfile)
         */
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                headset = (BluetoothHeadset) proxy;
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.bluetooth.BluetoothProfile.ServiceListener#onServiceDisconnected(int)
         */
        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                headset = null;
            }
        }
    }

    /**
     * It first checks if any {@link BluetoothDevice} is connected to the {@link BluetoothHeadset}
     * profile and checks if the connection state is {@link BluetoothHeadset#STATE_CONNECTED} OR
     * {@link BluetoothHeadset#STATE_CONNECTING}
     */
    @TargetApi(11)
    public synchronized boolean isHeadsetConnected() {
        boolean result = false;
        // Returns false on API levels below 11 or while no proxy is connected.
        if (Build.VERSION.SDK_INT >= 11 && headset != null) {
            List<BluetoothDevice> devices = headset.getConnectedDevices();
            if (devices != null) {
                // Stops at the first device that is connected or connecting; null devices count as
                // not connected.
                for (int i = 0; i < devices.size() && !result; i++) {
                    BluetoothDevice dev = devices.get(i);
                    if(dev == null) {
                        result = false;
                    } else if (headset.getConnectionState(dev) == BluetoothHeadset.STATE_CONNECTED
                            || headset.getConnectionState(dev) == BluetoothHeadset.STATE_CONNECTING) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
        }
        return result;
    }
}
