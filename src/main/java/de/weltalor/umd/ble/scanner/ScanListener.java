package de.weltalor.umd.ble.scanner;

import de.weltalor.umd.f.b.b.bluetooth.BluetoothScanResult;

/**
 * Diese Schnittstelle definiert die Event-Signatur für das Event <code>onSensorFound</code>, welches beim Fund eines Sensors aufgerufen wird.
 *
 * @see BluetoothSensorScanner
 */
public interface ScanListener {

    /**
     * Receives each scan result, since BluetoothSensorScanner passes itself to startScan.
     */
    void onSensorFound(BluetoothScanResult scanResult);

}
