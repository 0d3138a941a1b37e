/*
 * Stores the app's persistent settings and per-account data in one SharedPreferences file,
 * obtained through BluetoothFactory's preferences provider. Simple values each have their own key,
 * and every write uses commit(), so the value is on disk before the setter returns. Each account
 * is kept as one JSON string under the key "AccountSID=<sid>", holding ServerAccountID,
 * SecurityToken, ActivationCode and PollTimestamp. The "active" getters find that record through
 * activeAccountSID, so changing activeAccountSID switches which account they read. The init block
 * must set preferences before the appStartCounter initializer runs, which Kotlin's declaration
 * order ensures.
 */
package de.weltalor.umd.preferences

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import de.weltalor.umd.os.BluetoothFactory
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState
import de.weltalor.umd.layer.model.sharedPreferences.MobileNumberValidationState
import de.weltalor.umd.repository.AppStartCounter
import org.json.JSONObject

/**
 * This class stores data in shared preferences.
 */
@SuppressLint("ApplySharedPref")
class PreferencesStore (context: Context) {

    /**
     * Assigned once in init and shared by every getter, setter and the AppStartCounter below.
     */
    private val preferences: SharedPreferences

    init {
        val provider = BluetoothFactory.sharedPreferencesProvider
        // Every value in this class is read from and written to the "de.weltalor.umd.ENVIRONMENT"
        // preferences file.
        preferences = provider.getSharedPreferences(context, "de.weltalor.umd.ENVIRONMENT")
        provider.getSharedPreferences(context, "de.weltalor.umd.SETTINGS")
    }

    /**
     * Stored as the enum's int id and mapped back with fromId; an unset key reads as INITIAL.
     */
    var systemActivationState: ActivationState
        get() = ActivationState.fromId(preferences.getInt("SystemActivationState", ActivationState.INITIAL.id))
        set(activationState) = preferences.edit().putInt("SystemActivationState", activationState.id).commit().run { }

    /**
     * -1 means no account has been stored as active; the account lookups then use the key
     * "AccountSID=-1".
     */
    var activeAccountSID: Long
        get() = preferences.getLong("ActiveAccountSID", -1)
        set(accountSid) = preferences.edit().putLong("ActiveAccountSID", accountSid).commit().run { }

    /**
     * Returns "" when no record exists for this sid. If a record exists but has no SecurityToken
     * field, JSONObject.getString throws JSONException rather than returning "".
     */
    fun getSecurityToken(accountSid: Long): String {
        val jsonString = preferences.getString("AccountSID=$accountSid", "")

        return if (jsonString!!.isNotBlank()) {
            val jsonObject = JSONObject(jsonString)
            jsonObject.getString("SecurityToken")
        } else {
            ""
        }
    }

    /**
     * Same lookup as getSecurityToken, but a missing record yields 0 instead of "".
     */
    fun getPollTimestamp(accountSid: Long): Long {
        val jsonString = preferences.getString("AccountSID=$accountSid", "")

        return if (jsonString!!.isNotBlank()) {
            val jsonObject = JSONObject(jsonString)
            jsonObject.getLong("PollTimestamp")
        } else {
            0
        }
    }

    /**
     * Reads the ServerAccountID field of the account's JSON record, or "" when there is no record.
     */
    fun getServerAccountID(accountSid: Long): String {
        val jsonString = preferences.getString("AccountSID=$accountSid", "")

        return if (jsonString!!.isNotBlank()) {
            val jsonObject = JSONObject(jsonString)
            jsonObject.getString("ServerAccountID")
        } else {
            ""
        }
    }

    /**
     * Rebuilds the whole record so the other three fields keep their stored values. When no record
     * exists for the sid, it does nothing, and no account is created.
     */
    fun updateSecurityToken(accountSid: Long, securityToken: String) {
        val jsonString = preferences.getString("AccountSID=$accountSid", "")

        if (jsonString!!.isNotBlank()) {

            val jsonObject = JSONObject(jsonString)
            val serverAccountID = jsonObject.getString("ServerAccountID")
            val activationCode = jsonObject.getString("ActivationCode")
            val pollTimestamp = jsonObject.getLong("PollTimestamp")

            saveAccount(accountSid, serverAccountID, securityToken, activationCode, pollTimestamp)
        }
    }

    /**
     * Replaces any existing record for this sid with a new JSON object, so every field must be
     * supplied. Example: sid 7 is written as the key "AccountSID=7".
     */
    fun saveAccount(accountSid: Long, serverAccountID: String, securityToken: String,
                    activationCode: String, pollTimestamp: Long) {

        val jsonObject = JSONObject()
        jsonObject.put("ServerAccountID", serverAccountID)
            .put("SecurityToken", securityToken)
            .put("ActivationCode", activationCode)
            .put("PollTimestamp", pollTimestamp)

        // run { } discards commit()'s Boolean result, so the function returns Unit. The setters
        // above and below use the same pattern.
        return preferences.edit().putString("AccountSID=$accountSid", jsonObject.toString()).commit().run {  }
    }

    /**
     * -1 means no schema version has ever been written.
     */
    var schemaVersion: Int
        get() = preferences.getInt("SchemaVersion", -1)
        set(schemaVersion) = preferences.edit().putInt("SchemaVersion", schemaVersion).commit().run { }

    /**
     * Resolved through activeAccountSID on every read, so it follows whichever account is
     * currently active.
     */
    val activeSecurityToken: String
        get() {
            val jsonString = preferences.getString("AccountSID=${this.activeAccountSID}", "")

            return if (jsonString!!.isNotBlank()) {
                val jsonObject = JSONObject(jsonString)
                jsonObject.getString("SecurityToken")
            } else {
                ""
            }
        }

    val activeServerAccountID: String
        get() {
            val jsonString = preferences.getString("AccountSID=${this.activeAccountSID}", "")

            return if (jsonString!!.isNotBlank()) {
                val jsonObject = JSONObject(jsonString)
                jsonObject.getString("ServerAccountID")
            } else {
                ""
            }
        }

    val activationCode: String
        get() {
            val jsonString = preferences.getString("AccountSID=${this.activeAccountSID}", "")

            return if (jsonString!!.isNotBlank()) {
                val jsonObject = JSONObject(jsonString)
                jsonObject.getString("ActivationCode")
            } else {
                ""
            }
        }

    var registeredMobileNumber: String
        get() = preferences.getString("RegisteredMobileNumber","")!!
        set(phoneNumber) = preferences.edit().putString("RegisteredMobileNumber", phoneNumber).commit().run { }

    var simID: String
        get() = preferences.getString("SimID","")!!
        set(simID) = preferences.edit().putString("SimID", simID).commit().run { }

    var mobileNumberValidationState: MobileNumberValidationState
        get() = MobileNumberValidationState.fromId(preferences.getInt("MobileNumberValidationState", MobileNumberValidationState.UNKNOWN.id))
        set(mobileNumberValidationState) = preferences.edit().putInt("MobileNumberValidationState", mobileNumberValidationState.id).commit().run { }

    /**
     * Returns the stored id and saves the next one, wrapping modulo 255 so ids run from 0 to 254.
     * Example: stored 254 returns 254 and saves 0, and the next call returns 0.
     */
    fun nextSmsCorrelationID(): Int {

        val nextId = preferences.getInt("NextSmsCorrelationID",0)
        preferences.edit().putInt("NextSmsCorrelationID", (nextId+1) % 255).commit()

        return nextId
    }

    /**
     * The major and minor versions are separate keys defaulting to 0, so an unset pair reads as
     * 0.0.
     */
    var sensorFirmwareMajorVersion: Int
        get() = preferences.getInt("SensorFirmwareFileMajorVersion",0)
        set(sensorFirmwareMajorVersion) = preferences.edit().putInt("SensorFirmwareFileMajorVersion", sensorFirmwareMajorVersion).commit().run { }

    var sensorFirmwareMinorVersion: Int
        get() = preferences.getInt("SensorFirmwareFileMinorVersion",0)
        set(sensorFirmwareMinorVersion) = preferences.edit().putInt("SensorFirmwareFileMinorVersion", sensorFirmwareMinorVersion).commit().run { }

    var lastProcessedPushMessageTimestamp: Long
        get() = preferences.getLong("LastProcessedPushMessageTimestamp", 0)
        set(timestamp) = preferences.edit().putLong("LastProcessedPushMessageTimestamp", timestamp).commit().run { }

    /**
     * Both term-acceptance versions default to -1, which the repository's acceptance checks treat
     * as not accepted.
     */
    var useTermVersionAccepted: Int
        get() = preferences.getInt("UseTermVersionAccepted", -1)
        set(version) = preferences.edit().putInt("UseTermVersionAccepted", version).commit().run { }

    var securityTermVersionAccepted: Int
        get() = preferences.getInt("SecurityTermVersionAccepted", -1)
        set(version) = preferences.edit().putInt("SecurityTermVersionAccepted", version).commit().run { }

    var pushRegistrationID: String
        get() = preferences.getString("PushRegistrationID","")!!
        set(pushRegistrationID) = preferences.edit().putString("PushRegistrationID", pushRegistrationID).commit().run { }

    var appDeviceID: String
        get() = preferences.getString("AppDeviceID","")!!
        set(appDeviceID) = preferences.edit().putString("AppDeviceID", appDeviceID).commit().run { }

    var latestAppVersion: Int
        get() = preferences.getInt("LatestAppVersion", -1)
        set(appVersion) = preferences.edit().putInt("LatestAppVersion", appVersion).commit().run { }

    /**
     * Receives the same preferences instance and its own key, so its data lives in the same file
     * as everything else here.
     */
    val appStartCounter = AppStartCounter(preferences, "AppStartCounter")

    /**
     * Time of the last failed validation of the mobile number (function test).
     */
    var validationTimestamp: Long
        get() = preferences.getLong("ValidationTimestamp", 0)
        set(timestamp) = preferences.edit().putLong("ValidationTimestamp", timestamp).commit().run { }

    /**
     * Write-only in this class: no getter for this key is provided here.
     */
    fun setPushRegistrationAppVersion(pushRegistrationAppVersion: String) {
        return preferences.edit().putString("PushRegistrationAppVersion", pushRegistrationAppVersion).commit().run {  }
    }
}
