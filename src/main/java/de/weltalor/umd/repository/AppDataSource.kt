/*
 * Declares the one access point to the app's stored data: the database and its DAOs, values kept
 * per account and looked up by local account sid, values of the active account, and device and
 * build facts. Implementers supply only the abstract members. The members that have bodies, from
 * accountId on, just forward to those abstract members, so they carry no state of their own. A
 * write through an alias therefore lands in the same property as the original name, and both names
 * always return the same value.
 */
package de.weltalor.umd.repository

import de.weltalor.umd.layer.model.database.account.AccountDaoImpl
import de.weltalor.umd.layer.model.database.sensor.SensorDaoImpl2
import de.weltalor.umd.layer.model.database.supportLog.SupportLogDaoImpl2
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState
import de.weltalor.umd.layer.model.sharedPreferences.MobileNumberValidationState
import de.weltalor.umd.layer.services.core.data.database.DataBase
import de.weltalor.umd.support.sensor.dao.SensorActionDao

/**
 * Data source for the application data.
 *
 * Implemented by [AppRepository]; written as a Kotlin interface, because the repository overrides
 * its members as properties.
 */
interface AppDataSource
{
    var activeAccountSID: Long

    fun nextSmsCorrelationID(): Int

    val database: DataBase

    val accountDao: AccountDaoImpl

    val sensorDao: SensorDaoImpl2

    val supportLogDao: SupportLogDaoImpl2

    val eventLog: SensorActionDao

    var activationState: ActivationState

    var useTermVersionAccepted: Int

    var securityTermVersionAccepted: Int

    var schemaVersion: Int

    // Stores one account's server id, token, activation code and poll time under its local sid;
    // the sid-taking getters below use the same sid as key.
    fun saveAccount(accountSid: Long, serverAccountID: String, securityToken: String, activationCode: String, pollTimestamp: Long)

    fun getPollTimestamp(accountSid: Long): Long

    fun getSecurityToken(accountSid: Long): String

    fun getServerAccountID(accountSid: Long): String

    fun updateSecurityToken(accountSid: Long, securityToken: String)

    val maxFirmwareVersion: Int

    val configVersion: Int

    val firmwareBuild: Int

    // firmwareMajorVersion and getRequiredMajorVersion both read this property, so a change made
    // through any of the three names is seen by the other two.
    var sensorFirmwareMajorVersion: Int

    // Read and written through firmwareMinorVersion and read by getRequiredMinorVersion, so all
    // three names share this one stored value.
    var sensorFirmwareMinorVersion: Int

    var mobileNumberValidationState: MobileNumberValidationState

    var registeredMobileNumber: String

    var simID: String

    // getLastPushTimestamp returns this value unchanged.
    var lastProcessedPushMessageTimestamp: Long

    fun isUseTermAccepted(): Boolean

    fun isSecurityTermAccepted(): Boolean

    fun setPushRegistrationAppVersion(value: String)

    val appName: String

    val packageName: String

    val deviceId: String

    // getAppDeviceId and getPhoneId both return this property, so those two names can never report
    // different ids.
    var appDeviceID: String

    val appVersionName: String

    val buildNumber: Int

    val sdkVersion: Int

    val activeServerAccountID: String

    val currentSchemaVersion: Int

    val minSchemaVersion: Int

    val currentVersionCode: Int

    val minVersionCode: Int

    var latestAppVersion: Int

    val activeSecurityToken: String

    val activationCode: String

    var pushRegistrationID: String

    /**
     * Counts the app starts; set to 1 by ServiceLocator.initialize when nothing is stored yet.
     */
    val appStartCounter: AppStartCounter

    var validationTimestamp: Long

    // The members below are the names the callers use for the values above.

    /**
     * Server account id of the active account.
     */
    val accountId: String
        get() = activeServerAccountID

    /**
     * Security token of the active account.
     */
    val securityToken: String
        get() = activeSecurityToken

    // These two take an explicit sid, so they can read any account; accountId and securityToken
    // above take no sid and go through the active-account members instead.
    fun getAccountIdFor(accountSid: Long): String = getServerAccountID(accountSid)

    fun getSecurityTokenFor(accountSid: Long): String = getSecurityToken(accountSid)

    fun getAppDeviceId(): String = appDeviceID

    fun getPushReference(): String = pushRegistrationID

    fun getLastPushTimestamp(): Long = lastProcessedPushMessageTimestamp

    fun getOsVersion(): String

    fun getAppVersion(): String = appVersionName

    fun getSmartphoneManufacturer(): String

    fun getSmartphoneModel(): String

    fun getDeviceManufacturerId(): Int

    fun getDeviceModelId(): Int

    fun getSensorDeviceManufacturerId(): Int

    fun getSensorDeviceModelId(): Int

    fun getAppInsuranceId(): Int

    /**
     * Firmware version of the flashable sensor firmware shipped with the app.
     */
    var firmwareMajorVersion: Int
        get() = sensorFirmwareMajorVersion
        set(value) { sensorFirmwareMajorVersion = value }

    // The setter writes sensorFirmwareMinorVersion. A value set here is what
    // getRequiredMinorVersion returns afterwards.
    var firmwareMinorVersion: Int
        get() = sensorFirmwareMinorVersion
        set(value) { sensorFirmwareMinorVersion = value }

    /**
     * A sensor firmware older than the shipped one is outdated.
     */
    fun getRequiredMajorVersion(): Int = sensorFirmwareMajorVersion

    fun getRequiredMinorVersion(): Int = sensorFirmwareMinorVersion

    fun getInstalledVersion(): Int = buildNumber

    fun getAvailableAppVersion(): Int = latestAppVersion

    fun getNeededUseTermsVersion(): Int = configVersion

    fun getNeededSecurityTermsVersion(): Int = maxFirmwareVersion

    fun getPhoneId(): String = appDeviceID

    /**
     * The registered mobile number.
     */
    var mobileNumber: String
        get() = registeredMobileNumber
        set(value) { registeredMobileNumber = value }

    // Only assigns activationState. Whether the value is persisted is up to the implementation's
    // setter.
    fun saveActivationState(state: ActivationState) {
        activationState = state
    }
}
