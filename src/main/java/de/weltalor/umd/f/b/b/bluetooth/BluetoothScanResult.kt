package de.weltalor.umd.f.b.b.bluetooth

import android.bluetooth.BluetoothDevice
import de.weltalor.umd.util.ByteUtils

/**
 * A class for Bluetooth scan result.
 */
class BluetoothScanResult(
    val device: BluetoothDevice,
    private val records: MutableList<Any?>?,
    private var major: Int?,
    private var minor: Int?
) {

    /**
     * Is valid.
     *
     * @return true, if successful
     */
    fun isValid(): Boolean {
        // A result is valid only when both major and minor are set.
        return major != null && minor != null
    }

    /**
     * Gets the major.
     *
     * @return the major
     */
    fun getMajor(): Int? {
        return major
    }

    /**
     * Sets the major.
     *
     * @param major the major
     */
    fun setMajor(major: Int?) {
        this.major = major
    }

    /**
     * Gets the minor.
     *
     * @return the minor
     */
    fun getMinor(): Int? {
        return minor
    }

    /**
     * Sets the minor.
     *
     * @param minor the minor
     */
    fun setMinor(minor: Int?) {
        this.minor = minor
    }

    /**
     * Gets the records.
     *
     * @return the records
     */
    fun getRecords(): MutableList<Any?>? {
        return records
    }

    fun getIdentifier(): String {
        // This throws a NullPointerException if major or minor is null, so check isValid first.
        val majorBytes = ByteUtils.shortToBytes(major!!)
        val minorBytes = ByteUtils.shortToBytes(minor!!)
        // The identifier is the major hex, then the minor hex, lowercased.
        return (ByteUtils.toHexString(*majorBytes) + ByteUtils.toHexString(*minorBytes)).lowercase()
    }

    fun isAllZero(): Boolean {
        // This is true only when both major and minor are exactly 0.
        return isValid() && major != null && major == 0 && minor != null && minor == 0
    }
}
