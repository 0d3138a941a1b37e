/*
 * Runs a Bluetooth LE scan on API 27 and newer, limited by a filter to devices that advertise one
 * service UUID. Each result with a scan record is passed to the listener kept in the base class.
 * startScan sets the listener before the scan begins, and the single callback made at construction
 * both starts and stops the scan.
 */
package de.weltalor.umd.ble.scan27

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import androidx.annotation.RequiresApi
import de.weltalor.umd.ble.access.BleUuids
import de.weltalor.umd.ble.scanner.ScanListener
import de.weltalor.umd.f.b.b.bluetooth.AbstractBluetoothService
import de.weltalor.umd.util.Logger

@RequiresApi(Build.VERSION_CODES.O_MR1)
class BluetoothOsServiceApi27 : AbstractBluetoothService() {

	/**
	 * One instance for the life of the service, since stopScan must pass the same callback object
	 * that started the scan.
	 */
	private val scanCallback: ScanCallbackImpl

	init {
		scanCallback = ScanCallbackImpl()
	}

	public override fun startScan(callback: ScanListener): Boolean {
		var result = false

		try {
			setCallback(callback)

			// Filter the scan by a single service UUID.
			val scanFilter = ScanFilter.Builder()
								.setServiceUuid(BleUuids.SCAN_FILTER_UUID)
								.build()

			// The scanner reports a result only if it matches a filter in this list, so its single
			// entry limits results to that UUID.
			val scanFilterList = ArrayList<ScanFilter>()
			scanFilterList.add(scanFilter)

			// Default scan settings.
			val scanSettings = ScanSettings.Builder()
										.build()

			getAdapter().getBluetoothLeScanner().startScan(scanFilterList, scanSettings, scanCallback)
			result = true
		}
		catch (ex: Exception) {
			Logger.errorWithThrowable("BluetoothOSServiceApi27", "startScan() failed: " + ex.message, ex)
		}

		// False when anything in the try block threw, since the failure is only logged.
		return result
	}

	public override fun stopScan() {
		try {
			getAdapter().getBluetoothLeScanner().stopScan(scanCallback)
		}
		catch (ex: Exception) {
			Logger.errorWithThrowable("BluetoothOSServiceApi27", "stopScan() failed: " + ex.message, ex)
		}
	}

	@RequiresApi(Build.VERSION_CODES.O_MR1)
	private inner class ScanCallbackImpl : ScanCallback() {

		public override fun onScanResult(callbackType: Int, result: ScanResult) {
			val record = result.getScanRecord()
			if (record != null) {
				// Manufacturer-specific data for company identifier 76.
				val scanResult = toScanResult(result.getDevice(), record.getManufacturerSpecificData(76),
											  record.getServiceUuids()?.toMutableList<Any?>())

				// Callback.
				getCallback()!!.onSensorFound(scanResult)
			}
		}

		public override fun onScanFailed(errorCode: Int) {
			Logger.error("BluetoothOSServiceApi27", "onScanFailed: " + errorCode)
		}
	}
}
