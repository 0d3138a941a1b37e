/*
 * Names the reasons a Bluetooth scan may be delayed, each with a fixed integer id.
 */
package de.weltalor.umd.layer.services.core.bluetooth.scan.delay

enum class BluetoothScanDelayType(val id: Int) {

    PARALLEL_RUNNING_APPLICATION(0),
    FIRST_GUEST_CONNECT_DENIED(1),
    INVALID_SENSOR_RETURN_CODE(2),
}
