package de.weltalor.umd.core.bluetooth

import android.bluetooth.BluetoothProfile
import android.content.Context
import de.weltalor.umd.ble.scanner.ScanListener

/**
 * The app's Bluetooth access (held by core.ServiceLocator.bluetoothService): adapter state, the
 * sensor LE scan and profile proxies.
 */
interface BluetoothCoreService {

    val isBluetoothBusy: Boolean

    val isBluetoothEnabled: Boolean

    /**
     * True between a successful startScan and the next stopScan.
     */
    var isScanning: Boolean

    /**
     * @return the same as [isBluetoothEnabled]
     */
    fun isEnabled(): Boolean

    /**
     * Switches the adapter on.
     *
     * @return true if the request was accepted
     */
    fun enableBluetooth(): Boolean

    /**
     * Starts an LE scan whose results go to [callback]; a running scan is stopped first.
     *
     * @return true if the scan runs
     */
    fun startScan(callback: ScanListener): Boolean

    fun stopScan()

    fun getProfileProxy(context: Context, listener: BluetoothProfile.ServiceListener, profile: Int): Boolean
}
