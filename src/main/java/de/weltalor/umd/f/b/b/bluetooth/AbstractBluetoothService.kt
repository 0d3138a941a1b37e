/*
 * Wraps the default Bluetooth adapter behind the BluetoothOsService operations. The adapter-facing
 * methods catch any exception, log it, and return a fallback value of false or
 * BluetoothAdapter.ERROR. Subclasses store a scan listener with setCallback before scanning and
 * read it back with getCallback. They turn raw manufacturer data into a BluetoothScanResult with
 * toScanResult, which uses IBeaconData to extract the UUID, major and minor.
 */
package de.weltalor.umd.f.b.b.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import de.weltalor.umd.ble.scanner.ScanListener
import de.weltalor.umd.util.Logger

abstract class AbstractBluetoothService : BluetoothOsService {

    @Suppress("unused")
    private val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Listener for scan results. It is null until a subclass calls setCallback, so readers of
     * getCallback must handle null or rule it out.
     */
    private var callback: ScanListener? = null

    /* (non-Javadoc)
     * @see BluetoothOsService#isBluetoothEnabled()
     */
    override fun isBluetoothEnabled(): Boolean {
        var enabled = false
        try {
            // A failed state read yields BluetoothAdapter.ERROR, which matches neither state
            // below, so the check falls through to isEnabled. STATE_TURNING_ON already counts as
            // enabled.
            val currentState = getState2()
            enabled = currentState == BluetoothAdapter.STATE_TURNING_ON
                    || currentState == BluetoothAdapter.STATE_ON
            if (!enabled) {
                enabled = getAdapter().isEnabled
            }
        } catch (e: Exception) {
            Logger.errorWithThrowable(
                "AbstractBluetoothOSService",
                e.message, e
            )
        }
        return enabled
    }

    /* (non-Javadoc)
     * @see BluetoothOsService#getProfileProxy(android.content.Context, android.bluetooth.BluetoothProfile.ServiceListener, int)
     */
    override fun getProfileProxy(
        context: Context,
        listener: BluetoothProfile.ServiceListener,
        profile: Int
    ): Boolean {
        var success = false
        try {
            success = getAdapter().getProfileProxy(context, listener, profile)
        } catch (e: Exception) {
            Logger.errorWithThrowable(
                "AbstractBluetoothOSService",
                e.message, e
            )
        }
        return success
    }

    override fun enable(): Boolean {
        var enabled = false
        try {
            enabled = getAdapter().enable()
        } catch (e: Exception) {
            Logger.errorWithThrowable(
                "AbstractBluetoothOSService",
                e.message, e
            )
        }
        return enabled
    }

    override fun isBusy(): Boolean {
        var busy = false
        try {
            // A running classic discovery keeps the adapter busy. Failures count as not busy.
            busy = getAdapter().isDiscovering
        } catch (e: Exception) {
            Logger.errorWithThrowable(
                "AbstractBluetoothOSService",
                e.message, e
            )
        }
        return busy
    }

    protected fun setCallback(callback: ScanListener) {
        this.callback = callback
    }

    /**
     * Looks up the default adapter on every call instead of caching it, so each operation uses the
     * adapter as it is at that moment.
     */
    fun getAdapter(): BluetoothAdapter{
       return BluetoothAdapter.getDefaultAdapter()
    }

    protected fun getCallback(): ScanListener? {
        return callback
    }

    /**
     * For non-iBeacon data, the caller's record list is passed through untouched, and major and
     * minor stay null, so the result reports isValid as false. For a valid iBeacon, that same list
     * is emptied in place and left holding only the beacon UUID.
     */
    protected fun toScanResult(
        device: BluetoothDevice,
        manufacturerSpecData: ByteArray?,
        records: MutableList<Any?>?
    ): BluetoothScanResult {
        val payload = IBeaconData.parse(manufacturerSpecData)
        if (payload.isValid) {
            // found an iBeacon with major and minor
            if (records != null) {
                records.clear()
            }
            if (records != null) {
                records.add(payload.uuid);
            }
        }
        return BluetoothScanResult(device, records, payload.major, payload.minor)
    }

    open fun getState2(): Int {
        var state = BluetoothAdapter.ERROR
        try {
            state = getAdapter().state
        } catch (e: Exception) {
            Logger.errorWithThrowable(
                "AbstractBluetoothOSService",
                e.message, e
            )
        }
        return state
    }
}
