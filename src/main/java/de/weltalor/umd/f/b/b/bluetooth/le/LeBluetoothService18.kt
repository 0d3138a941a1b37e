/*
 * Runs Bluetooth LE scanning through the adapter's legacy startLeScan and stopLeScan, with this
 * object as the scan callback. startScan stores the listener before scanning begins. For each raw
 * scan record, onLeScan takes the manufacturer data for company ID 0x4C, converts it with
 * toScanResult and passes the result to that listener. Adapter failures are logged, and the call
 * reports false or does nothing.
 */
package de.weltalor.umd.f.b.b.bluetooth.le

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Build
import androidx.annotation.RequiresApi
import de.weltalor.umd.ble.scanner.ScanListener
import de.weltalor.umd.f.b.b.bluetooth.AbstractBluetoothService
import de.weltalor.umd.f.b.b.bluetooth.BluetoothScanResult
import de.weltalor.umd.util.Logger

/**
 * LeBluetoothService18 - Android 4.3 API implementation
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class LeBluetoothService18 : AbstractBluetoothService(), BluetoothAdapter.LeScanCallback {

    override fun stopScan() {
        try {
            getAdapter().stopLeScan(this)
        } catch (e: Exception) {
            Logger.errorWithThrowable(
                "BluetoothOSServiceApi18",
                "stopScan() failed: " + e.message, e
            )
        }
    }

    override fun startScan(callback: ScanListener): Boolean {
        var success = false
        try {
            // The listener is stored before scanning starts so that results arriving at once find
            // it. It stays set even if the start fails.
            setCallback(callback)
            success = getAdapter().startLeScan(this)
        } catch (e: Exception) {
            Logger.errorWithThrowable(
                "BluetoothOSServiceApi18",
                "startScan() failed: " + e.message, e
            )
        }
        return success
    }

    /* (non-Javadoc)
     * @see android.bluetooth.BluetoothAdapter.LeScanCallback#onLeScan(android.bluetooth.BluetoothDevice, int, byte[])
     */
    override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?) {
        if (scanRecord != null) {
            val result = ScanRecordParser.parse(scanRecord)
            val manufacturerSpecData = result.getManufacturerData(0x4C) // Apple
            val scanResult: BluetoothScanResult =
                toScanResult(device, manufacturerSpecData, result.getRecords())
            // Throws if a scan result arrives before startScan has stored a listener.
            getCallback()!!.onSensorFound(scanResult)
        }
    }
}
