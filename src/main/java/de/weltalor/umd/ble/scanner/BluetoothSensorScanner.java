package de.weltalor.umd.ble.scanner;

import android.bluetooth.BluetoothDevice;

import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.ble.access.BleUuids;
import de.weltalor.umd.f.b.b.bluetooth.BluetoothScanResult;
import de.weltalor.umd.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Scanner, welcher Sensoren über <u>Bluetooth LE</u> sucht, um diese zu detektieren.
 *
 * @see ScanConfig
 * @see ScanListener
 * @see ScanResultListener
 */
public class BluetoothSensorScanner implements ScanListener {

    /**
     * Once an unknown sensor is seen, this replaces the running timeout rather than adding to it.
     * The scan then ends 15000 ms (15 s) after that sighting.
     */
    private static final long SCAN_UNKNOWN_DEVICE_TIMEOUT = 15000L;

    private final ScanResultListener listener;
    private final Timer timer = new Timer();
    /**
     * Keyed by device address. It holds at most one entry, because a second distinct unknown
     * address aborts the scan.
     */
    private final Map<String, BluetoothScanResult> unknownSensors = new HashMap<>();
    /**
     * Addresses whose beacon identifier has no entry in beaconUserAccountIds. Their later results
     * are skipped until the next start.
     */
    private final List<String> blacklist = new ArrayList<>();

    private TimerTask timeoutTask;
    private ScanConfig config;

    /**
     * Konstruktor, welcher den übergebenen ResultListener zuweist.
     *
     * @param listener ResultListener, an dem das ermittelte Ergebnis durchgereicht wird
     */
    public BluetoothSensorScanner(ScanResultListener listener) {
        this.listener = listener;
    }

    /**
     * Bereitet ein Ergebnis aus der Menge gefundener <b>unbekannter</b> Sensoren zum Scan-Ergebnis auf. Diese Funktion setzt voraus, dass nur ein Sensor-Ergebnis vorhanden ist.
     *
     * @param unknownSensors eine Map, in der erkannte unbekannte Sensoren enthalten sind
     * @return das Ergebnis des ersten Sensors, {@code null} falls kein Sensor vorhanden ist oder keine Nutzerkennung gefunden wurde
     */
    private SensorScanResult selectResult(Map<String, BluetoothScanResult> unknownSensors) {
        if (unknownSensors.isEmpty()) {
            Logger.verbose("BluetoothScanner", "No unknown sensor found -> return no scan result...");

            return null;
        }

        // Hole Ergebnis des ersten Sensor-Eintrags und interpretiere diesen als finales Ergebnis
        BluetoothScanResult scannedSensor = unknownSensors.entrySet().iterator().next().getValue();

        // iBeacon-Daten vorhanden? Dann Nutzerkennung über die Kennung auflösen
        if (scannedSensor.isValid() && !scannedSensor.isAllZero()) {
            String identifier = scannedSensor.getIdentifier();
            // A missing mapping yields no result at all rather than the fallback id.
            Integer userAccountId = config.beaconUserAccountIds.get(identifier);
            if (userAccountId == null) {
                Logger.verbose("BluetoothScanner",
                        String.format("User / LicensePlateNumber not found for the given major/minor (%s, %s) values.", scannedSensor.getMajor(), scannedSensor.getMinor()));
                return null;
            }

            return new SensorScanResult(scannedSensor.getDevice(), userAccountId, false);
        } else {
            // Without beacon data, or with all-zero data, the sensor gets the fallback
            // unknownSensorUserAccountId.
            return new SensorScanResult(scannedSensor.getDevice(), config.unknownSensorUserAccountId, false);
        }
    }

    /**
     * Bricht einen noch laufenden Timeout ab.
     */
    private void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    /**
     * Startet einen initialen Timeout und cancelt vorher ggf. noch laufende Timeouts.
     *
     * @param millis Timeout in Millisekundenpräzision, nach welcher der Scanvorgang abbricht
     */
    private void scheduleTimeout(final long millis) {
        // A new task always replaces the old one, so at most one timeout is pending, and the
        // deadline counts from now.
        if (timeoutTask != null)
            timeoutTask.cancel();

        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. A timeout still turns a single stored unknown sensor
                // into the result.
                synchronized (BluetoothSensorScanner.this) {
                    if (timeoutTask != this)
                        return;

                    Logger.debug("BluetoothScanner", "Stopped scanning, sensors found: " + unknownSensors.size());

                    ServiceLocator.INSTANCE.getBluetoothService().stopScan();
                    SensorScanResult result = selectResult(unknownSensors);
                    listener.onScanFinished(result);
                }
            }
        };
        timer.schedule(timeoutTask, millis);
    }

    /**
     * Verarbeitet einen bekannten Bluetooth Sensor und informiert Listener über das (eindeutige) Ergebnis.
     *
     * @param device neu gescanntes Gerät, welches den Service enthält
     * @param userAccountId Identifikation, wem dieser Sensor zugeordnet ist
     */
    private void onKnownSensor(BluetoothDevice device, Integer userAccountId) {
        Logger.verbose("BluetoothScanner", String.format("Known sensor %s found for userAccountId %s.", device.getAddress(), userAccountId));

        // Leere die Menge der bisher gescannten unbekannten Sensoren
        unknownSensors.clear();

        // Stoppe den Scanvorgang
        stop();

        // A known sensor wins immediately, even while an unknown one is pending, and true marks
        // the result as known.
        SensorScanResult result = new SensorScanResult(device, userAccountId, true);
        listener.onScanFinished(result);
    }

    private void blacklistSensor(String deviceAddress, int major, int minor) {
        blacklist.add(deviceAddress);
        // Removing the entry frees the single unknown slot, so a later unknown sensor no longer
        // aborts the scan.
        unknownSensors.remove(deviceAddress);

        Logger.verbose("BluetoothScanner", String.format("User / LicensePlateNumber not found for the given major/minor (%s, %s) values. Blacklisting Sensor %s", major, minor, deviceAddress));
    }

    private boolean containsTargetUuid(List<?> uuids) {
        // Only results advertising the sensor service are considered.
        return uuids.contains(BleUuids.SENSOR_SERVICE_UUID);
    }

    private void handleUnknownSensor(BluetoothScanResult scanResult) {
        String deviceAddress = scanResult.getDevice().getAddress();

        // Sensor have been blacklisted, skip it
        if (blacklist.contains(deviceAddress)) {
            return;
        }

        // Sensor noch nicht bekannt?
        if (!unknownSensors.containsKey(deviceAddress)) {
            // Max. ein unbekannter Sensor erlaubt -- ansonsten abbrechen!
            if (unknownSensors.size() != 0) {
                // A second distinct unknown address makes the choice ambiguous, so the scan ends
                // with a null result.
                Logger.verbose("BluetoothScanner", "More than one unknown sensor found -> abort the scan...");
                stop();

                listener.onScanFinished(null);
                return;
            }

            String log = "Unknown sensor detected: " + deviceAddress;
            Logger.verbose("BluetoothScanner", log);

            // Alle Advertisement-Informationen vorhanden? --> Werten sofort aus
            if (scanResult.isValid()) {
                // All-zero beacon data counts as absent, so the sensor is stored and the scan
                // waits for real values.
                log = String.format("Scanned iBeacon major/minor (%s, %s) data for %s", scanResult.getMajor(), scanResult.getMinor(), deviceAddress);
                Logger.verbose("BluetoothScanner", log);

                // Gültige Daten (nicht nur Nullen)?
                if (!scanResult.isAllZero()) {
                    String identifier = scanResult.getIdentifier();

                    // Nutzerkennung existiert nicht -> Ignoriere Sensor
                    if (!config.beaconUserAccountIds.containsKey(identifier)) {
                        blacklistSensor(deviceAddress, scanResult.getMajor(), scanResult.getMinor());
                        return;
                    }

                    Integer userAccountId = config.beaconUserAccountIds.get(identifier);
                    Logger.verbose("BluetoothScanner", String.format("iBeacon major/minor (%s, %s) data for %s corresponds to userAccountId %s", scanResult.getMajor(), scanResult.getMinor(), deviceAddress, userAccountId));

                    unknownSensors.clear();
                    stop();

                    // A mapped beacon identifier ends the scan at once, without waiting for the
                    // timeout.
                    SensorScanResult result = new SensorScanResult(scanResult.getDevice(), userAccountId, false);
                    listener.onScanFinished(result);

                    return;
                }
            }

            // Each new unknown sensor restarts the deadline at SCAN_UNKNOWN_DEVICE_TIMEOUT, which
            // may be shorter or longer than what remained of scanTimeoutMillis.
            Logger.verbose("BluetoothScanner", "Extending the scan time by " + SCAN_UNKNOWN_DEVICE_TIMEOUT + "ms to receive iBeacon data.");

            // Verlängere Scan-Timeout, um ggf. iBeacon Daten empfangen zu können
            scheduleTimeout(SCAN_UNKNOWN_DEVICE_TIMEOUT);

            // Kennzeichne diesen Sensor als unbekannten Sensor, wobei dessen Ergebnis für iBeacon Daten inspiziert wird
            unknownSensors.put(deviceAddress, scanResult);
        }

        // Sensor wurde bereits gefunden
        else {
            // Only a stored result without beacon data is upgraded. Once the stored result holds
            // beacon data, further advertisements from that address change nothing.
            BluetoothScanResult existingResult = unknownSensors.get(deviceAddress);

            // Enthält das Ergebnis iBeacon Daten?
            if (scanResult.isValid()) {
                String message = String.format("Scanned iBeacon major/minor (%s, %s) data for %s", scanResult.getMajor(), scanResult.getMinor(), deviceAddress);
                Logger.verbose("BluetoothScanner", message);

                // Bisher gespeichertes Ergebnis ohne iBeacon Daten?
                if (!existingResult.isValid() || existingResult.isAllZero()) {
                    // Gültige Daten (nicht nur Nullen)?
                    if (!scanResult.isAllZero()) {
                        String identifier = scanResult.getIdentifier();

                        // Nutzerkennung existiert nicht -> Ignoriere Sensor
                        if (!config.beaconUserAccountIds.containsKey(identifier)) {
                            blacklistSensor(deviceAddress, scanResult.getMajor(), scanResult.getMinor());
                            return;
                        }

                        Integer userAccountId = config.beaconUserAccountIds.get(identifier);
                        Logger.verbose("BluetoothScanner", String.format("iBeacon major/minor (%s, %s) data for %s corresponds to userAccountId %s", scanResult.getMajor(), scanResult.getMinor(), deviceAddress, userAccountId));

                        // Übernehme major/minor in das gespeicherte Ergebnis
                        existingResult.setMajor(scanResult.getMajor());
                        existingResult.setMinor(scanResult.getMinor());

                        unknownSensors.clear();
                        stop();

                        // Uses the stored device, which now carries the received major and minor
                        // values.
                        SensorScanResult result = new SensorScanResult(existingResult.getDevice(), userAccountId, false);
                        listener.onScanFinished(result);
                    }
                }
            }
        }
    }

    /**
     * Diese Methode wird aufgerufen, sobald ein potenziell passender Sensor gefunden wurde.
     *
     * @param scanResult das Scan-Ergebnis in Form einer {@link BluetoothScanResult}-Instanz
     */
    @Override
    public synchronized void onSensorFound(BluetoothScanResult scanResult) {
        // Keine gültigen GATT records vorhanden?
        if (scanResult.getRecords() == null)
            return;

        // Gesuchter Service ist nicht vorhanden?
        if (!containsTargetUuid(scanResult.getRecords()))
            return;

        // Known sensors are matched by device address, unknown ones by beacon identifier.
        Integer userAccountId = config.knownSensorUserAccountIds.get(scanResult.getDevice().getAddress());

        // Bekannter Sensor?
        if (userAccountId != null) {
            onKnownSensor(scanResult.getDevice(), userAccountId);
        }
        // Unbekannter Sensor, sofern eine Nutzerkennung für unbekannte Sensoren hinterlegt ist
        else if (config.unknownSensorUserAccountId != null) {
            // Without a fallback id, unknown sensors are ignored, so only a known sensor or the
            // timeout ends the scan.
            handleUnknownSensor(scanResult);
        }
    }

    /**
     * Startet den Suchvorgang nach einem Sensor mit den übergebenen Scan-Parametern.
     *
     * @param config Scan-Parameter
     */
    public synchronized void start(ScanConfig config) {
        // Set first because the callbacks and the timeout task read config.
        this.config = config;

        // Tears down any previous scan and its state, so results and blacklist entries from an
        // earlier run do not carry over.
        cancelTimeout();
        ServiceLocator serviceLocator = ServiceLocator.INSTANCE;
        serviceLocator.getBluetoothService().stopScan();
        unknownSensors.clear();
        blacklist.clear();

        // The timeout is armed before scanning starts, so the scan ends with null if nothing
        // suitable appears.
        scheduleTimeout(config.scanTimeoutMillis);
        serviceLocator.getBluetoothService().startScan(this);
    }

    /**
     * Stoppt einen laufenden Suchvorgang.
     */
    public synchronized void stop() {
        // Does not notify the listener, so callers that end a scan report the result themselves.
        cancelTimeout();
        ServiceLocator.INSTANCE.getBluetoothService().stopScan();
    }

}
