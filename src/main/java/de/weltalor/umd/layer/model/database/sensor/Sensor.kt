/*
 * Room entity for one sensor tied to an account, holding its hardware, firmware and protocol
 * versions, MAC address, state and whether the backend already knows it.
 */
package de.weltalor.umd.layer.model.database.sensor

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import de.weltalor.umd.layer.model.database.account.Account

/**
 * Deleting the Account row whose Sid equals AccountSid also deletes this sensor row, because the
 * foreign key cascades on delete.
 */
@Entity(
    tableName = "Sensor",
    foreignKeys = [
        ForeignKey(
            entity = Account::class,
            parentColumns = arrayOf("Sid"),
            childColumns = arrayOf("AccountSid"),
            onDelete = ForeignKey.CASCADE
        )
    ]
)
data class Sensor(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "Sid") var sid: Long,
    @ColumnInfo(name = "AccountSid") val accountSid: Long,
    @ColumnInfo(name = "RegistrationDate") val registrationDate: Long,
    @ColumnInfo(name = "HardwareVersion") var hardwareVersion: String,
    @ColumnInfo(name = "FirmwareVersionMajor") var firmwareVersionMajor: String,
    @ColumnInfo(name = "FirmwareVersionMinor") var firmwareVersionMinor: String,
    @ColumnInfo(name = "ProtocolVersion") var protocolVersion: String,
    @ColumnInfo(name = "State") val state: SensorState,
    @ColumnInfo(name = "MacAddress") val macAddress: String,
    @ColumnInfo(name = "RegisteredInBackend") @get:JvmName("isRegisteredInBackend") var registeredInBackend: Boolean,
)
