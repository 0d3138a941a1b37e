/*
 * Runs a Bluetooth LE scan on API 21 and newer with no filter, and passes each result that carries
 * a scan record to the listener kept in the base class as a sensor result. startScan stores the
 * listener before the scan begins, and one callback object made at construction is used both to
 * start and to stop the scan.
 */
package de.weltalor.umd.ble.scan21

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Build
import androidx.annotation.RequiresApi
import de.weltalor.umd.ble.scanner.ScanListener
import de.weltalor.umd.f.b.b.bluetooth.AbstractBluetoothService
import de.weltalor.umd.util.Logger

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class BluetoothOsServiceApi21 : AbstractBluetoothService() {

	/**
	 * Kept as one instance because the LE scanner stops only a scan that was registered with the
	 * same callback object.
	 */
	private val scanCallback: ScanCallbackImpl

	init {
		scanCallback = ScanCallbackImpl()
	}

	public override fun startScan(callback: ScanListener): Boolean {
		var result = false

		try {
			setCallback(callback)
			// This overload takes no filters or settings, so every nearby advertisement is
			// reported.
			getAdapter().getBluetoothLeScanner().startScan(scanCallback)
			result = true
		}
		catch (ex: Exception) {
			Logger.errorWithThrowable("BluetoothOSServiceApi21", "startScan() failed: " + ex.message, ex)
		}

		// True only when nothing above threw; a missing scanner or any other failure is logged and
		// yields false.
		return result
	}

	public override fun stopScan() {
		try {
			getAdapter().getBluetoothLeScanner().stopScan(scanCallback)
		}
		catch (ex: Exception) {
			Logger.errorWithThrowable("BluetoothOSServiceApi21", "stopScan() failed: " + ex.message, ex)
		}
	}


	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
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
			Logger.error("BluetoothOSServiceApi21", "onScanFailed: " + errorCode)
		}
	}
}
