package de.weltalor.umd.support.sensor.dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import de.weltalor.umd.layer.model.database.account.Account
import de.weltalor.umd.layer.model.database.sensor.Sensor

/**
 * Row of the SensorAction table: the account [accountSid] is handed over to the sensor
 * [sensorSid]. Both together are the primary key.
 */
@Entity(
    tableName = "SensorAction",
    primaryKeys = ["AccountSid", "SensorSid"],
    foreignKeys = [
        ForeignKey(entity = Account::class, parentColumns = ["Sid"], childColumns = ["AccountSid"]),
        ForeignKey(entity = Sensor::class, parentColumns = ["Sid"], childColumns = ["SensorSid"])
    ]
)
class AccountStateChange(
    @ColumnInfo(name = "AccountSid")
    val accountSid: Long,
    @ColumnInfo(name = "SensorSid")
    val sensorSid: Long
)
