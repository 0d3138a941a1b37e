package de.weltalor.umd.ble.scanner;

import java.util.HashMap;
import java.util.Map;

/**
 * Scan-Parameter für den {@link BluetoothSensorScanner}.
 *
 * @see BluetoothSensorScanner#start(ScanConfig)
 */
public class ScanConfig {

    /**
     * Nach dieser Zeit (ms) endet der Scanvorgang, sofern kein Sensor eindeutig gefunden wurde.
     */
    public final long scanTimeoutMillis;

    /**
     * Bekannte Sensoren: Geräteadresse (MAC) -> Nutzerkennung.
     */
    public final Map<String, Integer> knownSensorUserAccountIds;

    /**
     * iBeacon-Kennung (hex(major) + hex(minor), klein geschrieben) -> Nutzerkennung.
     */
    public final Map<String, Integer> beaconUserAccountIds;

    /**
     * Nutzerkennung, die ein unbekannter Sensor ohne iBeacon-Daten erhält; {@code null}, wenn
     * unbekannte Sensoren nicht gesucht werden.
     */
    public final Integer unknownSensorUserAccountId;

    public ScanConfig(long scanTimeoutMillis, Map<String, Integer> knownSensorUserAccountIds,
                      Map<String, Integer> beaconUserAccountIds, Integer unknownSensorUserAccountId) {
        this.scanTimeoutMillis = scanTimeoutMillis;
        this.knownSensorUserAccountIds = knownSensorUserAccountIds != null
                ? knownSensorUserAccountIds : new HashMap<String, Integer>();
        this.beaconUserAccountIds = beaconUserAccountIds != null
                ? beaconUserAccountIds : new HashMap<String, Integer>();
        this.unknownSensorUserAccountId = unknownSensorUserAccountId;
    }
}
