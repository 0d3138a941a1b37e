/*
 * Opens a Bluetooth LE link to one device through BleUuids and exposes it as an
 * AccessoryConnection, retrying failed attempts. open() creates a fresh BleUuids for each attempt,
 * and connect() blocks on connectLock until onConnected or onConnectionFailed clears
 * waitingForConnect. Non-persistent opens give up after three attempts. Received data passes from
 * onDataReceived to read() through dataLock in a single slot, so a newer array replaces one not
 * yet read. close() sets closed, which stops further retries, and then disconnects.
 */
package de.weltalor.umd.ble.access;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import de.weltalor.umd.accessory.sensor.AccessoryConnection;
import de.weltalor.umd.activity.helper.ActivityHelper;
import de.weltalor.umd.util.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LeAccessoryCommunicationAccess implements AccessoryConnection, BleUuids.ConnectionCallback, BleUuids.DataCallback {

    private byte[] receivedData;

    private BleUuids gatt;
    private AccessoryConnection.ConnectionListener listener;

    private int attemptCount;
    private boolean retryConnect;
    private final Object connectLock = new Object();
    private boolean waitingForConnect;
    private final Object dataLock = new Object();
    private boolean persistent;
    private volatile boolean closed;

    private void connect() {
        try {
            if (!persistent) {
                attemptCount++;
                Logger.verbose("LeAccessoryCommunicationAccess", String.format("Connection attempt %d of %d", attemptCount, 3));
            }
            // The flag is set before connect starts, so a callback that fires before the wait
            // below still ends the wait.
            waitingForConnect = true;
            this.gatt.connect(persistent);
            synchronized (connectLock) {
                while (waitingForConnect) connectLock.wait();
            }
            // Another attempt follows only after a failed attempt that may still be retried.
            if (!this.gatt.isConnected()) {
                // A persistent open retries without limit. Otherwise failures at attemptCount 1
                // and 2 allow another attempt, and the third failure ends the loop in open. A
                // close() or an aborted link also stops retrying.
                retryConnect = (persistent || attemptCount < 3) && !closed && !this.gatt.isAborted();
            } else {
                retryConnect = false;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and ends the retry loop in open().
            Thread.currentThread().interrupt();
            retryConnect = false;
            Logger.error("LeAccessoryCommunicationAccess", "Interrupted while connecting to device");
        }
    }

    private void notifyConnected() {
        synchronized (connectLock) {
            this.waitingForConnect = false;
            this.connectLock.notify();
        }
    }

    @Override
    public byte[] read() throws InterruptedException {
        byte[] pending;
        synchronized (this.dataLock) {
            // A null slot means no data is pending, and the loop also guards against spurious
            // wakeups. Clearing the slot makes each array returned only once.
            while ((pending = this.receivedData) == null)
                this.dataLock.wait();
            this.receivedData = null;
        }
        // Returns a new array, so the caller does not share the array handed to onDataReceived.
        byte[] data = new byte[pending.length];
        ByteBuffer bb = ByteBuffer.allocate(pending.length);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(pending);
        ((Buffer) bb).rewind();
        bb.get(data);
        return data;
    }

    @Override
    public void onConnected() {
        notifyConnected();
    }

    @Override
    public String getName() {
        return gatt.getDeviceName();
    }

    @Override
    public void close() {
        // Set before disconnecting so that the retry check in connect() and the loop in open()
        // both see it.
        closed = true;
        gatt.disconnect();
    }

    @Override
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean write(byte[] data) {
        // True only when send throws nothing; any exception is logged and reported as false.
        boolean transmitted = false;

        try {
            ActivityHelper.logBytes("LeAccessoryCommunicationAccess: send", data);
            this.gatt.send(data);
            transmitted = true;
        } catch (final Exception e) {
            Logger.error("LeAccessoryCommunicationAccess", "onSendRequest() failed: " + e.getMessage());
        }

        return transmitted;
    }

    public boolean open(boolean persistent, BluetoothDevice device, Context context) {
        this.persistent = persistent;
        this.closed = false;
        this.attemptCount = 0;
        this.retryConnect = true;
        while (retryConnect && !closed) {
            // Disconnects the previous attempt's instance before a new one takes over the
            // callbacks.
            if (this.gatt != null) this.gatt.disconnect();
            this.gatt = new BleUuids(device, context);
            this.gatt.setConnectionCallback(this);
            this.gatt.setDataCallback(this);
            connect();
        }
        // A failed open also runs close(), which marks the connection closed.
        if (!this.gatt.isConnected()) {
            close();
        }
        return this.gatt.isConnected();
    }

    public BluetoothDevice getDevice() {
        return this.gatt.getDevice();
    }

    @Override
    public void onConnectionFailed(int status) {
        // A failure also releases the blocked connect(); isConnected() there then decides whether
        // to retry.
        notifyConnected();
    }

    public boolean isConnected() {
        return this.gatt.isConnected();
    }

    @Override
    public void onConnectionClosed(int status) {
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    @Override
    public void onDataReceived(byte[] data) {
        synchronized (this.dataLock) {
            this.receivedData = data;
            this.dataLock.notify();
        }
    }
}
