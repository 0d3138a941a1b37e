/*
 * Room type converters that store a SensorState as its id and turn a stored id back into a state.
 */
package de.weltalor.umd.layer.model.database.sensor.converter

import androidx.room.TypeConverter
import de.weltalor.umd.layer.model.database.sensor.SensorState

class SensorStateConverter {
    @TypeConverter fun toInt(state: SensorState): Int = state.id

    // Unknown ids map to ILLEGAL
    @TypeConverter
    fun fromInt(intValue: Int): SensorState = when (intValue) {
        // A stored -1 reaches the else branch and still yields ILLEGAL.
        SensorState.RESET.id -> SensorState.RESET
        SensorState.VALID.id -> SensorState.VALID
        else -> SensorState.ILLEGAL
    }
}
