package de.weltalor.umd.layer.services.core.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import de.weltalor.umd.layer.model.database.account.Account
import de.weltalor.umd.layer.model.database.account.AccountDao
import de.weltalor.umd.layer.model.database.account.converters.AccountConverters
import de.weltalor.umd.layer.model.database.account.converters.AccountTypeConverter
import de.weltalor.umd.layer.model.database.sensor.Sensor
import de.weltalor.umd.layer.model.database.sensor.SensorDao
import de.weltalor.umd.layer.model.database.sensor.converter.SensorStateConverter
import de.weltalor.umd.layer.model.database.supportLog.SupportLog
import de.weltalor.umd.layer.model.database.supportLog.SupportLogDao
import de.weltalor.umd.layer.model.database.supportLog.converter.SupportLogTypeConverter
import de.weltalor.umd.support.sensor.dao.AccountStateChange
import de.weltalor.umd.support.sensor.dao.InteractionLogDao

/*
 * -----------------------------------------------------------------------------
 * ATTENTION: When updating the DataBase entities or the version of the database,
 * you MUST create a migration for that change and REGISTER that migration.
 * If this is not done, loss of user data WILL occur!
 * -----------------------------------------------------------------------------
 */
@Database(entities = [Account::class, Sensor::class, SupportLog::class, AccountStateChange::class],
          version = 4)
/**
 * These converters apply to every entity and DAO of this database.
 */
@TypeConverters(AccountConverters::class,
                AccountTypeConverter::class,
                SensorStateConverter::class,
                SupportLogTypeConverter::class)
/**
 * Room generates the implementation. Version 4 is the end of migration3To4, so a new version needs
 * a migration from 4 registered with the database builder.
 */
abstract class DataBase: RoomDatabase() {
    abstract fun accountDao(): AccountDao
    abstract fun sensorDao(): SensorDao
    abstract fun supportLogDao(): SupportLogDao
    abstract fun secondaryDao(): InteractionLogDao
}
