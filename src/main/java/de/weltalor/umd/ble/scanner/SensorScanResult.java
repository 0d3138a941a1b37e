package de.weltalor.umd.ble.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * Ergebnis eines Scanvorgangs des {@link BluetoothSensorScanner}: der gefundene Sensor, die
 * Nutzerkennung, der er zugeordnet ist, und ob er bereits bekannt war (Wiederverbindung).
 */
public class SensorScanResult {

    private final BluetoothDevice device;
    private final Integer userAccountId;
    private final boolean known;

    public SensorScanResult(BluetoothDevice device, Integer userAccountId, boolean known) {
        this.device = device;
        this.userAccountId = userAccountId;
        this.known = known;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public Integer getUserAccountId() {
        return userAccountId;
    }

    /**
     * @return {@code true} für einen bekannten Sensor (per Geräteadresse gefunden)
     */
    public boolean isKnown() {
        return known;
    }

    @Override
    public String toString() {
        return "SensorScanResult[" + (device != null ? device.getAddress() : null)
                + ", userAccountId=" + userAccountId + ", known=" + known + "]";
    }
}
