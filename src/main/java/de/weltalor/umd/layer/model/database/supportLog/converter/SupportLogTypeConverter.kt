package de.weltalor.umd.layer.model.database.supportLog.converter

import androidx.room.TypeConverter

import de.weltalor.umd.layer.model.database.supportLog.SupportLogType

/**
 * Defines methods for converting the type of the support log.
 */
class SupportLogTypeConverter {

    /**
     * Converts the support log type into a value.
     * @return Value of the corresponding support log type.
     */
    @TypeConverter
    fun toValue(supportLogType: SupportLogType): Int {
        // The id is the value the database stores, so each type's id must stay unique and
        // unchanged.
        return supportLogType.id
    }

    /**
     * Converts a value into a support log type.
     * @return Corresponding support log type.
     */
    @TypeConverter
    fun toSupportLogType(value: Int): SupportLogType {
        return when (value) {
            SupportLogType.SENSOR_CONNECTED.id -> {
                SupportLogType.SENSOR_CONNECTED
            }
            SupportLogType.SENSOR_DISCONNECTED.id -> {
                SupportLogType.SENSOR_DISCONNECTED
            }
            SupportLogType.SENSOR_REGISTERED.id -> {
                SupportLogType.SENSOR_REGISTERED
            }
            else -> {
                // Any other stored number reads back as ILLEGAL instead of failing, so each type
                // that must round-trip needs a branch above.
                SupportLogType.ILLEGAL
            }
        }
    }
}
