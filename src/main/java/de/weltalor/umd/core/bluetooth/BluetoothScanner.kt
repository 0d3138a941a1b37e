/*
 * Wraps the platform Bluetooth service from BluetoothFactory and keeps its own scanning flag,
 * which startScan and stopScan update. The scan calls and the busy check first test whether
 * Bluetooth is enabled, so a disabled adapter gives false results instead of reaching the scanner.
 */
package de.weltalor.umd.core.bluetooth

import android.bluetooth.BluetoothProfile
import android.content.Context
import de.weltalor.umd.ble.scanner.ScanListener
import de.weltalor.umd.os.BluetoothFactory
import de.weltalor.umd.util.Logger

class BluetoothScanner : BluetoothCoreService {
    private val scanner = BluetoothFactory.getBluetoothOsService()
    private var scanning = false

    override fun stopScan() {
        if (!isBluetoothEnabled) {
            Logger.info("BluetoothCoreService", "Unable to stop scanning: Bluetooth is already disabled")
        } else {
            Logger.debug("BluetoothCoreService", "Stopping the current scan...")
            scanner.stopScan()
        }
        // Cleared even when Bluetooth is off and nothing was stopped, so the flag is never left
        // set after this call.
        isScanning = false
    }

    override val isBluetoothBusy: Boolean
        get() = scanner.isBluetoothEnabled && scanner.isBusy()

    override val isBluetoothEnabled: Boolean
        get() = scanner.isBluetoothEnabled

    override fun isEnabled(): Boolean = isBluetoothEnabled

    override fun enableBluetooth(): Boolean = scanner.enable()

    override fun startScan(callback: ScanListener): Boolean {
        // The flag takes the scanner's start result, so it is true only if the new scan actually
        // started.
        isScanning = if (!isBluetoothEnabled) {
            Logger.info("BluetoothCoreService", "Unable to start scanning: Bluetooth is disabled")
            false
        } else {
            // A scan already marked as running is stopped before the new one starts.
            if (isScanning) {
                stopScan()
            }
            Logger.debug("BluetoothCoreService", "Starting a new scan...")
            scanner.startScan(callback)
        }
        return isScanning
    }

    override fun getProfileProxy(context: Context, listener: BluetoothProfile.ServiceListener, profile: Int): Boolean {
        return scanner.getProfileProxy(context, listener, profile)
    }

    override var isScanning: Boolean
        get() = scanning
        set(scanning) {
            this.scanning = scanning
        }
}
