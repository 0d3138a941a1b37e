package de.weltalor.umd.support.sensor.dao

import androidx.room.Dao
import androidx.room.Insert

/**
 * Writes the SensorAction entries.
 */
@Dao
interface InteractionLogDao {

    /**
     * @return the row id of the new entry
     */
    @Insert
    fun insert(sensorAction: AccountStateChange): Long?
}
