package de.weltalor.umd.f.b.b.bluetooth.le

import android.os.ParcelUuid
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Parses the raw advertisement record that the API 18 scan hands to onLeScan: a sequence of
 * AD structures [length][type][data…]. Keeps the advertised service UUIDs and the
 * manufacturer-specific data per company identifier.
 */
class ScanRecordParser private constructor(
    private val records: MutableList<Any?>?,
    private val manufacturerData: Map<Int, ByteArray>
) {

    /**
     * @return the advertised service UUIDs as [ParcelUuid]s, or null if there are none
     */
    fun getRecords(): MutableList<Any?>? {
        return records
    }

    /**
     * @param companyId Bluetooth SIG company identifier, e.g. 0x4C for Apple
     * @return the manufacturer-specific data after the company identifier, or null
     */
    fun getManufacturerData(companyId: Int): ByteArray? {
        return manufacturerData[companyId]
    }

    companion object {
        private const val TYPE_UUID16_PARTIAL = 0x02
        private const val TYPE_UUID16_COMPLETE = 0x03
        private const val TYPE_UUID32_PARTIAL = 0x04
        private const val TYPE_UUID32_COMPLETE = 0x05
        private const val TYPE_UUID128_PARTIAL = 0x06
        private const val TYPE_UUID128_COMPLETE = 0x07
        private const val TYPE_MANUFACTURER_SPECIFIC = 0xFF
        private const val BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb"

        /**
         * A malformed structure ends the parsing; what was read up to it is kept.
         */
        fun parse(scanRecord: ByteArray): ScanRecordParser {
            val uuids = ArrayList<Any?>()
            val manufacturerData = HashMap<Int, ByteArray>()
            var pos = 0
            while (pos < scanRecord.size) {
                val length = scanRecord[pos].toInt() and 0xFF
                // A zero length marks the end of the significant part; a structure running past
                // the end is malformed.
                if (length == 0 || pos + length >= scanRecord.size) {
                    break
                }
                val type = scanRecord[pos + 1].toInt() and 0xFF
                val dataStart = pos + 2
                val dataLength = length - 1
                when (type) {
                    TYPE_UUID16_PARTIAL, TYPE_UUID16_COMPLETE ->
                        parseUuids(scanRecord, dataStart, dataLength, 2, uuids)
                    TYPE_UUID32_PARTIAL, TYPE_UUID32_COMPLETE ->
                        parseUuids(scanRecord, dataStart, dataLength, 4, uuids)
                    TYPE_UUID128_PARTIAL, TYPE_UUID128_COMPLETE ->
                        parseUuids(scanRecord, dataStart, dataLength, 16, uuids)
                    TYPE_MANUFACTURER_SPECIFIC -> if (dataLength >= 2) {
                        // The company identifier is little-endian.
                        val companyId = (scanRecord[dataStart].toInt() and 0xFF) or
                                ((scanRecord[dataStart + 1].toInt() and 0xFF) shl 8)
                        manufacturerData[companyId] =
                            scanRecord.copyOfRange(dataStart + 2, dataStart + dataLength)
                    }
                }
                pos += length + 1
            }
            return ScanRecordParser(if (uuids.isEmpty()) null else uuids, manufacturerData)
        }

        private fun parseUuids(record: ByteArray, start: Int, length: Int, uuidLength: Int, uuids: MutableList<Any?>) {
            var pos = start
            while (pos + uuidLength <= start + length) {
                uuids.add(ParcelUuid(toUuid(record, pos, uuidLength)))
                pos += uuidLength
            }
        }

        /**
         * UUIDs are sent little-endian; 16- and 32-bit ones are short forms of the base UUID.
         */
        private fun toUuid(record: ByteArray, pos: Int, uuidLength: Int): UUID {
            val buffer = ByteBuffer.wrap(record, pos, uuidLength).order(ByteOrder.LITTLE_ENDIAN)
            return when (uuidLength) {
                2 -> UUID.fromString(String.format("%08x", buffer.short.toInt() and 0xFFFF) + BASE_UUID_SUFFIX)
                4 -> UUID.fromString(String.format("%08x", buffer.int.toLong() and 0xFFFFFFFFL) + BASE_UUID_SUFFIX)
                else -> {
                    val lsb = buffer.long
                    val msb = buffer.long
                    UUID(msb, lsb)
                }
            }
        }
    }
}
