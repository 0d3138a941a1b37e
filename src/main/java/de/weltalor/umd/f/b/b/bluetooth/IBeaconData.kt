package de.weltalor.umd.f.b.b.bluetooth

import android.os.ParcelUuid
import de.weltalor.umd.util.ByteUtils
import java.util.UUID

class IBeaconData private constructor() {

    var uuid: ParcelUuid? = null
        private set
    var major: Int? = null
        private set
    var minor: Int? = null
        private set
    /**
     * Checks whether the [IBeaconData] is a valid one.
     *
     * @return `true` if correctly created
     */
    val isValid: Boolean
        get() = major != null && minor != null

    companion object {
        /**
         * Tries to create a [IBeaconData] from given ByteArray.
         * If there is no iBeacon data in the given ByteArray, the
         * UUID, major and minor will be null.
         * @param byteArray the manufacturer specific data, may be null
         * @return the parsed [IBeaconData]
         */
        fun parse(byteArray: ByteArray?): IBeaconData {
            val iBeaconData = IBeaconData()
            // At least 22 bytes are needed: a 2-byte prefix, a 16-byte UUID, then 2 bytes each for
            // major and minor.
            if (byteArray == null || byteArray.size < 22) {
                return iBeaconData
            }
            // look for iBeacon info
            if (byteArray[0] == 0x02.toByte() && byteArray[1] == 0x15.toByte()) {
                // Found iBeacon data
                val uuidbuf = ByteArray(16)
                // Bytes 2 to 17 hold the UUID.
                System.arraycopy(byteArray, 2, uuidbuf, 0, 16)
                val uuidStr = ByteUtils.toHexString(*uuidbuf.copyOf(16))
                // The hex string is cut into 8-4-4-4-12 groups, the text form UUID.fromString
                // expects.
                val uuidsec1 = uuidStr.substring(0, 8)
                val uuidsec2 = uuidStr.substring(8, 12)
                val uuidsec3 = uuidStr.substring(12, 16)
                val uuidsec4 = uuidStr.substring(16, 20)
                val uuidrest = uuidStr.substring(20, 32)
                val uuid =
                    UUID.fromString(uuidsec1 + "-" + uuidsec2 + "-" + uuidsec3 + "-" + uuidsec4 + "-" + uuidrest)
                iBeaconData.uuid = ParcelUuid(uuid)
                // Big-endian and unsigned: bytes 0x01, 0x02 give 1 * 256 + 2 = 258. The range is 0
                // to 65535.
                iBeaconData.major = (byteArray[18].toInt() and 0xFF) * 256 + (byteArray[19].toInt() and 0xFF)
                iBeaconData.minor = (byteArray[20].toInt() and 0xFF) * 256 + (byteArray[21].toInt() and 0xFF)
            }
            // If the prefix does not match, every field stays null and isValid is false.
            return iBeaconData
        }
    }
}
