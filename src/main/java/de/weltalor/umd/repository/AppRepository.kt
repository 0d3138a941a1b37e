/*
 * Implements AppDataSource as a facade over three sources: PreferencesStore for settings and
 * account records, DeviceInfo and BuildInfo for device and build facts, and a Room database. Most
 * members only forward to one of these, so stored values and their defaults come from
 * PreferencesStore. The database is built at construction with migrations from version 1 through 4
 * and a create callback that runs nine schema statements on a new file. Initializers run in
 * declaration order: preferencesStore and deviceInfo, then BuildInfo.initialize, then the database
 * and DAOs. The getters declared above preferencesStore read it only when called, after
 * construction has finished.
 */
package de.weltalor.umd.repository

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.data.db.SchemaSql
import de.weltalor.umd.app.support.device.DeviceInfo
import de.weltalor.umd.app.support.build.BuildInfo
import de.weltalor.umd.layer.model.database.account.AccountDaoImpl
import de.weltalor.umd.layer.model.database.sensor.SensorDaoImpl2
import de.weltalor.umd.layer.model.database.supportLog.SupportLogDaoImpl2
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState
import de.weltalor.umd.layer.model.sharedPreferences.MobileNumberValidationState
import de.weltalor.umd.layer.services.core.data.database.DataBase
import de.weltalor.umd.layer.services.core.data.database.migration.DatabaseMigrations
import de.weltalor.umd.preferences.PreferencesStore
import de.weltalor.umd.support.sensor.dao.SensorActionDao

/**
 * Repository of the data needed by the app.
 *
 * The data are kept in a local database and in shared preferences.
 */
class AppRepository (context: Context) : AppDataSource {
    /**
     * Forwards to PreferencesStore; -1 there means no active account.
     */
    override var activeAccountSID: Long
        get() = preferencesStore.activeAccountSID
        set(value) { preferencesStore.activeAccountSID = value }

    /**
     * Yields a rolling id from 0 to 254 that is persisted across calls.
     */
    override fun nextSmsCorrelationID() : Int = preferencesStore.nextSmsCorrelationID()

    private val preferencesStore = PreferencesStore(context)

    private val deviceInfo = DeviceInfo(context)

    /**
     * Runs during construction, so BuildInfo has the context before any BuildInfo-backed getter of
     * this instance is read.
     */
    init {
        BuildInfo.initialize(context)
    }

    /**
     * Data base instance for local database operations.
     */
    override val database : DataBase = Room.databaseBuilder(context, DataBase::class.java, "emergencyhelper.db")
        .addMigrations(DatabaseMigrations.migration1To2)
        .addMigrations(DatabaseMigrations.migration2To3)
        .addMigrations(DatabaseMigrations.migration3To4)
        .addCallback(callback)
        .build()

    /**
     * The DAOs are created with no arguments, so none of them receives this instance's database
     * here.
     */
    override val accountDao : AccountDaoImpl = AccountDaoImpl()

    override val sensorDao = SensorDaoImpl2()

    override val supportLogDao = SupportLogDaoImpl2()

    override val eventLog : SensorActionDao = SensorActionDao()

    /**
     * Persisted as an int id; an unset value reads as ActivationState.INITIAL.
     */
    override var activationState: ActivationState
        get() = preferencesStore.systemActivationState
        set(value) {
            preferencesStore.systemActivationState = value
        }

    override var useTermVersionAccepted: Int
        get() = preferencesStore.useTermVersionAccepted
        set(value) { preferencesStore.useTermVersionAccepted = value }

    override var securityTermVersionAccepted: Int
        get() = preferencesStore.securityTermVersionAccepted
        set(value) { preferencesStore.securityTermVersionAccepted = value }

    /**
     * The value stored in preferences, -1 if never set; distinct from the fixed
     * currentSchemaVersion and minSchemaVersion below.
     */
    override var schemaVersion : Int
        get() = preferencesStore.schemaVersion
        set(value) { preferencesStore.schemaVersion = value }

    /**
     * Overwrites the whole JSON record for accountSid; nothing is merged with an existing record.
     */
    override fun saveAccount(accountSid: Long,
                             serverAccountID: String,
                             securityToken: String,
                             activationCode: String,
                             pollTimestamp: Long) {

        preferencesStore.saveAccount(accountSid, serverAccountID,
            securityToken, activationCode, pollTimestamp)
    }

    /**
     * 0 when no record exists for accountSid.
     */
    override fun getPollTimestamp(accountSid: Long): Long {
        return preferencesStore.getPollTimestamp(accountSid)
    }

    override fun getSecurityToken(accountSid: Long): String {
        return preferencesStore.getSecurityToken(accountSid)
    }

    override fun getServerAccountID(accountSid: Long): String {
        return preferencesStore.getServerAccountID(accountSid)
    }

    /**
     * No effect when accountSid has no saved record.
     */
    override fun updateSecurityToken(accountSid: Long, securityToken: String) {
        preferencesStore.updateSecurityToken(accountSid, securityToken)
    }

    /**
     * Companion members are initialized with the class, so callback exists before any instance
     * passes it to the database builder.
     */
    private companion object {

        /**
         * This callback is called when the database was created. It runs the initial SQL
         * statements on the new database.
         */
        val callback = object : RoomDatabase.Callback() {
            // Room calls this only when the database file is first created. An existing file at an
            // older version is upgraded through the registered migrations instead, and these
            // statements do not run for it. The statements execute in fixed order 1 to 9.
            override fun onCreate(db: SupportSQLiteDatabase) {
                db.execSQL(SchemaSql.statement1)
                db.execSQL(SchemaSql.statement2)
                db.execSQL(SchemaSql.statement3)
                db.execSQL(SchemaSql.statement4)
                db.execSQL(SchemaSql.statement5)
                db.execSQL(SchemaSql.statement6)
                db.execSQL(SchemaSql.statement7)
                db.execSQL(SchemaSql.statement8)
                db.execSQL(SchemaSql.statement9)
            }
        }
    }

    /**
     * Also serves as the threshold in isSecurityTermAccepted.
     */
    override val maxFirmwareVersion: Int
        get() = deviceInfo.maxFirmwareVersion

    /**
     * Also serves as the threshold in isUseTermAccepted.
     */
    override val configVersion: Int
        get() = deviceInfo.configVersion

    override val firmwareBuild: Int
        get() = deviceInfo.firmwareBuild

    /**
     * Both firmware version halves read 0 when never set.
     */
    override var sensorFirmwareMajorVersion: Int
        get() = preferencesStore.sensorFirmwareMajorVersion
        set(value) { preferencesStore.sensorFirmwareMajorVersion = value }

    override var sensorFirmwareMinorVersion: Int
        get() = preferencesStore.sensorFirmwareMinorVersion
        set(value) { preferencesStore.sensorFirmwareMinorVersion = value }

    override var mobileNumberValidationState: MobileNumberValidationState
        get() = preferencesStore.mobileNumberValidationState
        set(value) { preferencesStore.mobileNumberValidationState = value }

    override var registeredMobileNumber: String
        get() = preferencesStore.registeredMobileNumber
        set(value) { preferencesStore.registeredMobileNumber = value }

    override var simID: String
        get() = preferencesStore.simID
        set(value) { preferencesStore.simID = value }

    override var lastProcessedPushMessageTimestamp: Long
        get() = preferencesStore.lastProcessedPushMessageTimestamp
        set(value) { preferencesStore.lastProcessedPushMessageTimestamp = value }

    /**
     * The check reads through ServiceLocator.data rather than this instance. A value of 0 or
     * less, including the default -1, always means not accepted. Otherwise the accepted version
     * must be at least configVersion. For example, accepted 3 with configVersion 4 gives false,
     * and accepted 4 gives true.
     */
    override fun isUseTermAccepted(): Boolean =
                ServiceLocator.data.useTermVersionAccepted > 0 &&
                ServiceLocator.data.useTermVersionAccepted >= ServiceLocator.data.configVersion

    /**
     * Works like isUseTermAccepted but compares against maxFirmwareVersion. Example: accepted 5
     * with maxFirmwareVersion 5 gives true, accepted 4 gives false, and the default -1 always
     * gives false.
     */
    override fun isSecurityTermAccepted(): Boolean =
                ServiceLocator.data.securityTermVersionAccepted > 0 &&
                ServiceLocator.data.securityTermVersionAccepted >= ServiceLocator.data.maxFirmwareVersion

    override fun setPushRegistrationAppVersion(value: String) {
        preferencesStore.setPushRegistrationAppVersion(value)
    }

    override val appName: String
        get() = BuildInfo.appName

    override val packageName: String
        get() = BuildInfo.packageName

    override val deviceId: String
        get() = BuildInfo.deviceId

    override var appDeviceID: String
        get() = preferencesStore.appDeviceID
        set(value) { preferencesStore.appDeviceID = value }

    override val appVersionName: String
        get() = BuildInfo.appVersionName

    override val buildNumber: Int
        get() = BuildInfo.buildNumber

    override val sdkVersion: Int
        get() = BuildInfo.sdkVersion

    /**
     * Follows activeAccountSID, so it is "" when the active sid has no stored record.
     */
    override val activeServerAccountID: String
        get() = preferencesStore.activeServerAccountID

    /**
     * The four version values below are fixed constants and are not read from storage: current
     * 100002 and minimum 100000 for both the schema and the version code.
     */
    override val currentSchemaVersion: Int
        get() = 100002

    override val minSchemaVersion: Int
        get() = 100000

    override val currentVersionCode: Int
        get() = 100002

    override val minVersionCode: Int
        get() = 100000

    override var latestAppVersion: Int
        get() = preferencesStore.latestAppVersion
        set(value) { preferencesStore.latestAppVersion = value }

    /**
     * Follows activeAccountSID, like activeServerAccountID.
     */
    override val activeSecurityToken: String
        get() = preferencesStore.activeSecurityToken

    override val activationCode: String
        get() = preferencesStore.activationCode

    override var pushRegistrationID: String
        get() = preferencesStore.pushRegistrationID
        set(value) { preferencesStore.pushRegistrationID = value }

    /**
     * Returns the single counter held by preferencesStore, so every read shares its state.
     */
    override val appStartCounter: AppStartCounter
        get() = preferencesStore.appStartCounter

    override var validationTimestamp: Long
        get() = preferencesStore.validationTimestamp
        set(value) { preferencesStore.validationTimestamp = value }

    /**
     * OS, manufacturer and model strings come from BuildInfo, which init prepared with the
     * context.
     */
    override fun getOsVersion(): String = BuildInfo.osVersion

    override fun getSmartphoneManufacturer(): String = BuildInfo.manufacturer

    override fun getSmartphoneModel(): String = BuildInfo.model

    /**
     * Device, sensor and insurance ids are forwarded from the DeviceInfo built with this
     * repository's context.
     */
    override fun getDeviceManufacturerId(): Int = deviceInfo.deviceManufacturerId

    override fun getDeviceModelId(): Int = deviceInfo.deviceModelId

    override fun getSensorDeviceManufacturerId(): Int = deviceInfo.sensorDeviceManufacturerId

    override fun getSensorDeviceModelId(): Int = deviceInfo.sensorDeviceModelId

    override fun getAppInsuranceId(): Int = deviceInfo.appInsuranceId
}
