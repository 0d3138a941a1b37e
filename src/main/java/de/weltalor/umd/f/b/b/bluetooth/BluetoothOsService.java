package de.weltalor.umd.f.b.b.bluetooth;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

import de.weltalor.umd.ble.scanner.ScanListener;

/**
 * Access to the phone's Bluetooth adapter for one API level: state, profile proxies and the LE
 * scan. Chosen by {@link de.weltalor.umd.os.BluetoothFactory#getBluetoothOsService()}.
 */
public interface BluetoothOsService {

    /**
     * @return {@code true} if the adapter is on or turning on
     */
    boolean isBluetoothEnabled();

    /**
     * @return {@code true} while the adapter is busy with a discovery
     */
    boolean isBusy();

    /**
     * Switches the adapter on.
     *
     * @return {@code true} if the request was accepted
     */
    boolean enable();

    boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile);

    /**
     * Starts an LE scan; every result goes to {@link ScanListener#onSensorFound}.
     *
     * @return {@code true} if the scan request was accepted
     */
    boolean startScan(ScanListener callback);

    void stopScan();
}
