package de.weltalor.umd.ble.access;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;

/**
 * Opens the GATT client connection of a device for BleUuids.
 */
public class GattConnector {

  private final Context context;

  public GattConnector(Context applicationContext) {
    this.context = applicationContext;
  }

  /**
   * @param device the sensor
   * @param autoConnect {@code true} lets the platform wait for the device to come into range (the
   *     long-timeout attempt), {@code false} connects directly
   * @param callback receives the GATT events
   * @return the GATT client, or {@code null} if the platform refused
   */
  public BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
    // From API 23 on the LE transport is asked for explicitly, because dual-mode devices would
    // otherwise be reached over BR/EDR.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
    }
    return device.connectGatt(context, autoConnect, callback);
  }
}
