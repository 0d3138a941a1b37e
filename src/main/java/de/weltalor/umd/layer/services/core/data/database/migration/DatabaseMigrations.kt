/*
 * Holds the Room migrations that take the database schema from version 1 to version 4, one
 * Migration object per step. Room picks them by their start and end versions, so a version-2
 * database runs migration2To3 and then migration3To4. Each migrate builds its SQL with
 * String.format and runs it on the given SupportSQLiteDatabase. The last two steps group all their
 * statements in one transaction, which is committed only after every statement succeeds, and they
 * log and rethrow any failure so that the whole step rolls back.
 */
package de.weltalor.umd.layer.services.core.data.database.migration

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteQueryBuilder
import de.weltalor.umd.util.Logger
import de.weltalor.umd.util.MiscUtils

/**
 * Stateless holder: the Migration objects are built once and only describe schema changes, so the
 * database builder can share them.
 */
object DatabaseMigrations {

    /*
     * This migration adds the InteractionLog table.
     */
    val migration1To2: Migration = object: Migration(1, 2) {
        // Creates the InteractionLog table with two non-null text columns; IF NOT EXISTS keeps
        // this step from failing when the table already exists.
        override fun migrate(database: SupportSQLiteDatabase) {
            Logger.debug("MIGRATE_1_2", "Database migration started.")

            val createTable =
                String.format(
                    "CREATE TABLE IF NOT EXISTS %s (%s TEXT NOT NULL, %s TEXT NOT NULL)",
                    "InteractionLog",
                    "InteractionLogDateTime",
                    "InteractionLogType"
                )

            database.execSQL(createTable)

            Logger.debug("MIGRATE_1_2", "Database migration finished.")
        }
    }

    /*
     * This migration adds the RegisteredInBackend column to the Sensor table and migrates
     * the MAC-address of all registered sensors.
     */
    val migration2To3: Migration = object: Migration(2, 3) {
        // Adds the RegisteredInBackend column, then rewrites every existing sensor row: the MAC
        // address is passed through MiscUtils.incrementMacAddress, RegistrationDate goes up by one
        // (e.g. 1000 becomes 1001) and the new flag is set to 1, so every sensor present before
        // this version is marked as registered.
        override fun migrate(database: SupportSQLiteDatabase) {
            // Declared outside the try block so that the finally block can close it on both the
            // success and the failure path.
            var cursor: Cursor? = null

            try {
                Logger.debug("MIGRATE_2_3", "Database migration started.")

                // SQLite rejects ADD COLUMN for a NOT NULL column that has no default, so DEFAULT
                // 0 is required; existing rows hold 0 until the loop below sets them to 1.
                val alterStatement = String.format(
                    "ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 0;",
                    "Sensor",
                    "RegisteredInBackend"
                )

                // The sensor id is bound to this placeholder as a string argument in each update.
                val where = String.format("%s = ?", "SensorId")

                // The transaction starts before the ALTER, so the new column and all row updates
                // are committed or rolled back together.
                database.beginTransaction()

                database.execSQL(alterStatement)

                // Selects all columns of all Sensor rows, with no filter and no ordering.
                cursor = database.query(SupportSQLiteQueryBuilder.builder(
                    "Sensor").create())

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // The columns are looked up by their version-2 names; the id is kept to
                        // address the same row in the update.
                        val sensorId =
                            cursor.getInt(cursor.getColumnIndex("SensorId"))
                        var macAddress =
                            cursor.getString(cursor.getColumnIndex("MacAddress"))
                        val registrationDate =
                            cursor.getLong(cursor.getColumnIndex("RegistrationDate"))

                        macAddress = MiscUtils.incrementMacAddress(macAddress)

                        /*
                         * Update every sensor by its ID:
                         * * new MAC-address value.
                         * * minimal increment of RegistrationDate.
                         * * RegisteredInBackend is set to 1.
                         */
                        val values = ContentValues()
                        values.put("MacAddress", macAddress)
                        values.put("RegistrationDate",
                            registrationDate + 1)
                        values.put("RegisteredInBackend", 1)

                        // CONFLICT_REPLACE means that if the new values break a uniqueness
                        // constraint, SQLite deletes the row that conflicts and then writes this
                        // one.
                        database.update("Sensor",
                            SQLiteDatabase.CONFLICT_REPLACE,
                            values,
                            where,
                            arrayOf<String>(sensorId.toString()))
                    }
                }

                // endTransaction in the finally block commits only when this line has been
                // reached; otherwise it rolls back every change made above.
                database.setTransactionSuccessful()

                Logger.debug("MIGRATE_2_3", "Database migration finished.")
            } catch (e: Exception) {
                // The exception is logged and rethrown, so Room does not treat the schema as
                // upgraded after the changes are rolled back.
                Logger.errorWithThrowable("MIGRATE_2_3", "Database migration failed: ", e)
                throw e
            } finally {
                // Runs on both paths, so the transaction is always closed, even when the exception
                // is rethrown.
                database.endTransaction()

                // The cursor is still null if the ALTER or the query failed before it was
                // assigned.
                if (cursor != null && !cursor.isClosed) {
                    cursor.close()
                }
            }
        }
    }

    /*
     * This migration recreates the Account, Sensor and SensorAction tables with new column
     * names, copies their data, and replaces the InteractionLog table by the SupportLog table.
     */
    val migration3To4: Migration = object : Migration(3, 4) {
        // Each old table is moved aside, recreated under the new column names, filled by INSERT
        // ... SELECT and then dropped. The InteractionLog table is replaced by an empty SupportLog
        // table. Every statement runs in one transaction.
        override fun migrate(database: SupportSQLiteDatabase) {
            try {
                Logger.debug("MIGRATE_3_4", "Database migration started.")
                // One transaction covers all three table rebuilds, so a failure in any copy leaves
                // the version-3 tables untouched.
                database.beginTransaction()

                // Account refers to itself: MainAccountSid may be null and points to another
                // Account's Sid, and ON DELETE CASCADE removes the accounts that point to a
                // deleted account.
                var s = "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "%s INTEGER, " +
                        "%s TEXT NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s INTEGER NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "FOREIGN KEY(%s) " +
                            "REFERENCES %s(%s) " +
                            "ON UPDATE NO ACTION " +
                            "ON DELETE CASCADE" +
                        ")"
                // create new table Account
                var newTableCreateStatement = String.format(s,
                    "Account",
                    "Sid",
                    "MainAccountSid",
                    "AccountId",
                    "Type",
                    "LicensePlate",
                    "Alias",
                    "ValidFrom",
                    "State",
                    "MainAccountSid",
                    "Account",
                    "Sid"
                )

                // Keeps each AccountId unique across all accounts.
                var uniqueIndex1 = String.format(
                    "CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s (%s)",
                    "user_server_account_id",
                    "Account",
                    "AccountId"
                )

                // Makes Alias unique within one MainAccountSid; SQLite treats NULLs as distinct in
                // unique indexes, so rows with a null MainAccountSid never clash here.
                var uniqueIndex2 = String.format(
                    "CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s (%s, %s)",
                    "guest_user",
                    "Account",
                    "MainAccountSid",
                    "Alias"
                )

                // rename old table to temp
                var alterStatement = String.format(
                    "ALTER TABLE %s RENAME TO %s;",
                    "UserAccount",
                    "UserAccount_orig"
                )
                // The old rows stay readable under UserAccount_orig until the copy into Account is
                // done.
                database.execSQL(alterStatement)

                // create new table for Account
                database.execSQL(newTableCreateStatement)

                // copy existing data
                s = "SELECT %s,%s,%s,%s,%s,%s,%s,%s FROM %s"
                // The columns are matched to the INSERT list below by position: UserAccountId to
                // Sid, MainUserReference to MainAccountSid, ServerAccountId to AccountId,
                // UserTypeId to Type, AliasName to Alias, EffectiveFrom to ValidFrom, Status to
                // State.
                var query = String.format(
                    s,
                    "UserAccountId",
                    "MainUserReference",
                    "ServerAccountId",
                    "UserTypeId",
                    "LicensePlate",
                    "AliasName",
                    "EffectiveFrom",
                    "Status",
                    "UserAccount_orig"
                )

                s = "INSERT INTO %s(%s,%s,%s,%s,%s,%s,%s,%s)"
                var copySt = String.format(
                    s,
                    "Account",
                    "Sid",
                    "MainAccountSid",
                    "AccountId",
                    "Type",
                    "LicensePlate",
                    "Alias",
                    "ValidFrom",
                    "State"
                )

                // Copying the old ids into Sid keeps the account ids stored by sensor and
                // SensorAction rows valid for the copies below.
                database.execSQL("$copySt $query;")
                // remove old table
                database.execSQL("DROP TABLE UserAccount_orig;")

                // add indexes
                database.execSQL(uniqueIndex1)
                // The indexes are built after the copy; if the copied rows break either uniqueness
                // rule, the index creation throws and the whole migration rolls back.
                database.execSQL(uniqueIndex2)

                // create new table Sensor
                s = "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT NOT NULL, " +
                        "%s TEXT NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "%s TEXT NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "FOREIGN KEY(%s) " +
                            "REFERENCES %s(%s) " +
                            "ON UPDATE NO ACTION " +
                            "ON DELETE CASCADE" +
                        ")"
                // AccountSid refers to Account.Sid with ON DELETE CASCADE, so deleting an account
                // also deletes its sensors.
                newTableCreateStatement = String.format(s,
                    "Sensor",
                    "Sid",
                    "AccountSid",
                    "RegistrationDate",
                    "HardwareVersion",
                    "FirmwareVersionMajor",
                    "FirmwareVersionMinor",
                    "ProtocolVersion",
                    "State",
                    "MacAddress",
                    "RegisteredInBackend",
                    "AccountSid",
                    "Account",
                    "Sid"
                )

                alterStatement = String.format(
                    "ALTER TABLE %s RENAME TO %s;",
                    "Sensor",
                    "Sensor_orig"
                )
                // The new table keeps the name Sensor, so the old one must be renamed first to
                // free that name.
                database.execSQL(alterStatement)

                // create new table for Sensor
                database.execSQL(newTableCreateStatement)

                // copy existing data
                s = "SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s"
                // Matched by position to the INSERT list: SensorId to Sid, UserAccountId to
                // AccountSid, SoftwareVersionMajor and SoftwareVersionMinor to
                // FirmwareVersionMajor and FirmwareVersionMinor, SensorState to State; the other
                // names stay the same.
                query = String.format(
                    s,
                    "SensorId",
                    "UserAccountId",
                    "RegistrationDate",
                    "HardwareVersion",
                    "SoftwareVersionMajor",
                    "SoftwareVersionMinor",
                    "ProtocolVersion",
                    "SensorState",
                    "MacAddress",
                    "RegisteredInBackend",
                    "Sensor_orig"
                )

                s = "INSERT INTO %s(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)"
                copySt = String.format(
                    s,
                    "Sensor",
                    "Sid",
                    "AccountSid",
                    "RegistrationDate",
                    "HardwareVersion",
                    "FirmwareVersionMajor",
                    "FirmwareVersionMinor",
                    "ProtocolVersion",
                    "State",
                    "MacAddress",
                    "RegisteredInBackend"
                )

                database.execSQL("$copySt $query;")
                // remove old table
                database.execSQL("DROP TABLE Sensor_orig;")

                // create new table SupportLog
                s = "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "PRIMARY KEY(%s)" +
                        ")"

                // Time alone is the primary key, so two entries with the same Time value cannot
                // both be stored.
                newTableCreateStatement = String.format(
                    s,
                    "SupportLog",
                    "Time",
                    "Type",
                    "Time"
                )

                database.execSQL(newTableCreateStatement)

                // InteractionLog is dropped without copying its rows, so SupportLog starts empty.
                database.execSQL("DROP TABLE InteractionLog;" )

                // create new table SensorAction
                s = "CREATE TABLE IF NOT EXISTS %s (" +
                        "%s INTEGER NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "PRIMARY KEY(%s, %s), " +
                        "FOREIGN KEY(%s) " +
                            "REFERENCES %s(%s) " +
                            "ON UPDATE NO ACTION " +
                            "ON DELETE NO ACTION, " +
                        "FOREIGN KEY(%s) " +
                            "REFERENCES %s(%s) " +
                            "ON UPDATE NO ACTION " +
                            "ON DELETE NO ACTION " +
                        ")"
                // The composite key allows each account and sensor pair only once; unlike Account
                // and Sensor, its foreign keys use NO ACTION, so deletions do not cascade into
                // this table.
                newTableCreateStatement = String.format(
                    s,
                    "SensorAction",
                    "AccountSid",
                    "SensorSid",
                    "AccountSid",
                    "SensorSid",
                    "AccountSid",
                    "Account",
                    "Sid",
                    "SensorSid",
                    "Sensor",
                    "Sid"
                )

                // rename old table to temp
                alterStatement = String.format(
                    "ALTER TABLE %s RENAME TO %s;",
                    "SensorAction",
                    "SensorAction_orig"
                )
                // As with Sensor, the table keeps its name, so the old one is renamed before the
                // new one is created.
                database.execSQL(alterStatement)

                database.execSQL(newTableCreateStatement)

                // copy existing data
                query = String.format(
                    "SELECT %s,%s FROM %s",
                    "UserAccountId",
                    "SensorId",
                    "SensorAction_orig"
                )

                val transferToSt =
                    String.format("INSERT INTO %s(%s,%s)", "SensorAction", "AccountSid", "SensorSid")
                // Copies UserAccountId into AccountSid and SensorId into SensorSid; this relies on
                // the ids kept by the Account and Sensor copies above.
                database.execSQL("$transferToSt $query;")
                // remove old table
                database.execSQL("DROP TABLE SensorAction_orig;")

                // Reached only if every statement above succeeded; the commit happens in the
                // finally block.
                database.setTransactionSuccessful()

                Logger.debug("MIGRATE_3_4", "Database migration finished.")
            } catch (e: Exception) {
                // The exception is logged and rethrown, so Room does not treat the schema as
                // upgraded after the changes are rolled back.
                Logger.errorWithThrowable("MIGRATE_3_4", "Database migration failed: ", e)
                throw e
            } finally {
                // Without a preceding setTransactionSuccessful this rolls back every rename, copy
                // and drop of this step.
                database.endTransaction()
            }
        }
    }
}
