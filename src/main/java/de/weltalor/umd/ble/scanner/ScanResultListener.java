package de.weltalor.umd.ble.scanner;

/**
 * Diese Schnittstelle definiert die Event-Signatur für das Event <code>onScanFinished</code>, welches vom <code>BluetoothSensorScanner</code>
 * aufgerufen wird.
 *
 * @see BluetoothSensorScanner
 */
public interface ScanResultListener {

    /**
     * Diese Methode wird aufgerufen, wenn der Scanvorgang das Ergebnis ausgewertet beziehungsweise abgebrochen hat. Hierbei wird das Ergebnis in
     * Form einer <code>SensorScanResult</code>-Instanz übergeben.
     *
     * @param result Das Ergebnis des Scanvorgangs in Form einer <code>SensorScanResult</code>-Instanz.
     */
    void onScanFinished(SensorScanResult result);

}
