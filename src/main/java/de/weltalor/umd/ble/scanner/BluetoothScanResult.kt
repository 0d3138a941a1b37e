package de.weltalor.umd.ble.scanner

import android.bluetooth.BluetoothDevice

/**
 * Result of scanning for BLE devices
 * @param bluetoothDevice The found BLE device
 * @param userAccountID The user account ID of the result, if any
 * @param isReconnect Whether the result is a reconnect
 */
data class BluetoothScanResult(
    val bluetoothDevice: BluetoothDevice,
    val userAccountID : Int?,
    val isReconnect : Boolean)
