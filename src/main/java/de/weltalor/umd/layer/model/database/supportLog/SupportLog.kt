/*
 * Room entity for one support log entry keyed by its time, so two entries with equal time collide.
 */
package de.weltalor.umd.layer.model.database.supportLog

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "SupportLog")
class SupportLog(
    @ColumnInfo(name = "Time")
    @PrimaryKey(autoGenerate = false)
    val time: Long,
    @field:ColumnInfo(name = "Type")
    val type: SupportLogType
)
