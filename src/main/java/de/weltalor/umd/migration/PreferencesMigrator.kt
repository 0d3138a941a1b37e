/*
 * Moves legacy SharedPreferences values into the data store reached through ServiceLocator.data
 * and marks the stored schema as version 2. migrateIfNeeded is the entry point: it reads
 * schemaVersion and calls the private migrate only for version 1 or lower, guarding against
 * re-entry with a flag that a finally block always resets. migrate removes a legacy settings
 * entry, copies each known key from the legacy file while treating -1, blank or null as absent,
 * rebuilds accounts from a nested JSON string, and then clears the legacy file. Because
 * schemaVersion becomes 2 only at the end, a call that throws leaves the version unchanged, so a
 * later call runs the migration again.
 */
package de.weltalor.umd.migration

import android.content.Context
import de.weltalor.umd.R
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.os.BluetoothFactory
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState
import de.weltalor.umd.layer.model.sharedPreferences.MobileNumberValidationState
import de.weltalor.umd.util.Logger
import org.json.JSONObject

/**
 * Handles migrations of SharedPreferences to adjust them to new conventions
 * or to move some values from SharedPreferences to the data store.
 *
 * It offers functionality to migrate a specific version to its successor.
 */
internal object PreferencesMigrator {
    /**
     * Re-entry guard read and written without locking; it is true only while migrateIfNeeded is
     * inside its try block.
     */
    private var migrationRunning = false
    
    /**
     * Migrates data version 1 to 2: removes the legacy settings data, moves all values of the
     * legacy "de.weltalor.umd" SharedPreferences into the data store and clears them afterwards.
     */
    private fun migrate(context: Context) {
        Logger.debug("MIGRATE_1_2", "SharedPreferences migration started.")

        // SETTINGS
        var settingsPreferences = BluetoothFactory.sharedPreferencesProvider.getSharedPreferences(context, "SETTINGS")
        val settingsData: String? = settingsPreferences.getString("SETTING_DATA", null)
        // A missing entry skips this block; nothing is removed.
        if (settingsData != null) {
            // Throws if the legacy settings data is no valid JSON
            val jsonObject = JSONObject(settingsData)
            // Reached only after the parse succeeds. If parsing throws, migrate stops before
            // schemaVersion is set, the entry stays, and the next migrateIfNeeded call retries.
            settingsPreferences.edit().remove("SETTING_DATA").apply()
        }

        var preferences = BluetoothFactory.sharedPreferencesProvider.getSharedPreferences(context, "de.weltalor.umd")
        val all = preferences.getAll()

        // An empty legacy file skips all copying, but schemaVersion below is still set to 2.
        if(!all.isEmpty()) {
            // Migration start

            val preferencesEditor = preferences.edit()

            // Explicit AppSensorFirmwareVersion as ints
            val appSensorFirmwareMajorVersion: Int = preferences.getInt("AppSensorFirmwareMajorVersion", -1)
            // -1 is both the default and the absent marker, so a stored -1 is never copied, and
            // the data store keeps its current value.
            if (appSensorFirmwareMajorVersion != -1) {
                ServiceLocator.data.sensorFirmwareMajorVersion = appSensorFirmwareMajorVersion
            }
            val appSensorFirmwareMinorVersion: Int = preferences.getInt("AppSensorFirmwareMinorVersion", -1)
            if (appSensorFirmwareMinorVersion != -1) {
                ServiceLocator.data.sensorFirmwareMinorVersion = appSensorFirmwareMinorVersion
            }
            // The "" default means the !! cannot fail for a missing key; blank or whitespace-only
            // IDs are not copied.
            val simIdentification: String = preferences.getString("SimIdentification", "")!!
            if (!simIdentification.isBlank()) {
                ServiceLocator.data.simID = simIdentification
            }
            val latestAppVersion: Int = preferences.getInt("LatestAppVersion", -1)
            if (latestAppVersion != -1) {
                ServiceLocator.data.latestAppVersion = latestAppVersion
            }
            val legalAccepted = preferences.getInt("LegalAcceptedOfAppVersion", -1)
            // The stored number is not copied. Any recorded value sets both accepted versions to
            // the current resource values; for example a stored 5 still records
            // R.integer.use_term_version.
            if(legalAccepted != -1) {
                ServiceLocator.data.useTermVersionAccepted = context.getResources().getInteger(R.integer.use_term_version)
                ServiceLocator.data.securityTermVersionAccepted = context.getResources().getInteger(R.integer.security_term_version)
            }

            val activeUserAccountId: Int = preferences.getInt("ActiveUserAccountId", -1)
            if (activeUserAccountId != -1) {
                // The Int account ID is widened to the Long that activeAccountSID holds.
                ServiceLocator.data.activeAccountSID = activeUserAccountId.toLong()
            }
            // Unlike the keys above, this value is always written; a missing key stores the state
            // whose id is UNKNOWN.id.
            val validationState: Int = preferences.getInt("PhoneNumberVerified", MobileNumberValidationState.UNKNOWN.id)
            ServiceLocator.data.mobileNumberValidationState = MobileNumberValidationState.fromId(validationState)
            val phoneNumber = preferences.getString("RegisteredPhoneNumber", "")!!
            // Only an empty string is skipped here, so a whitespace-only number is copied, unlike
            // the isBlank check used for the SIM ID.
            if (phoneNumber.length != 0) {

                ServiceLocator.data.registeredMobileNumber = phoneNumber
            }
            // Always written; a missing key stores the state for ActivationState.INITIAL.id.
            val activationState: Int = preferences.getInt("SystemActivationState", ActivationState.INITIAL.id)
            ServiceLocator.data.activationState = ActivationState.fromId(activationState)
            // These three strings are written unconditionally, so missing keys overwrite the data
            // store with empty strings.
            val gcmRegistationId = preferences.getString("GcmRegistrationId", "")!!
            ServiceLocator.data.pushRegistrationID = gcmRegistationId
            val gcmRegistrationAppVersion = preferences.getString("GcmRegistrationAppVersion", "")!!
            ServiceLocator.data.setPushRegistrationAppVersion(gcmRegistrationAppVersion)
            val appDeviceId = preferences.getString("AppDeviceId", "")!!
            ServiceLocator.data.appDeviceID = appDeviceId
            val jsonUserData: String? = preferences.getString("EnvironmentSettings", null)
            // Read once and passed to every saveAccount call below; -1 when the key is missing.
            val timestamp = preferences.getLong("LastProcessedPushMessageTimestamp", -1)

            if (jsonUserData != null) {
                // Invalid JSON throws here, before the legacy file is cleared and before
                // schemaVersion changes.
                val jsonObject = JSONObject(jsonUserData)
                if (jsonObject.has("AllUserData")) {
                    val jsonArray = jsonObject.getJSONArray("AllUserData")
                    val length = jsonArray.length()

                    // Each array element is itself a JSON string that is parsed again. With length
                    // 0 the range is empty; with two entries saveAccount runs twice, both with the
                    // same timestamp. A missing key in any entry throws, but accounts saved before
                    // it stay saved.
                    for (i in 0..length - 1) {
                        val userAccountJson = jsonArray.getString(i)
                        val userAccountObject = JSONObject(userAccountJson)
                        val userAccountId = userAccountObject.getInt("UserAccountId")
                        val serverAccountId = userAccountObject.getString("ServerAccountId")
                        val securityToken = userAccountObject.getString("SecurityToken")
                        val activationCode = userAccountObject.getString("ActivationCode")
                        ServiceLocator.data.saveAccount(userAccountId.toLong(), serverAccountId, securityToken, activationCode, timestamp)

                    }
                }
            }

            // clear all legacy preferences
            preferencesEditor.clear().apply()
        }
        // Outside the if, so an empty legacy file still marks the data as version 2.
        ServiceLocator.data.schemaVersion = 2

        Logger.debug("MIGRATE_1_2", "SharedPreferences migration finished.")
    }

    /**
     * Invokes all migrations that are required between the current data version and the most
     * recent (hardcoded) one. This function does nothing if no additional migrations are to
     * be run.
     * It returns immediately if a migration is already running.
     *
     * @param context for accessing SharedPreferences.
     */
    fun migrateIfNeeded(context : Context) {
        // A nested call returns without migrating and without waiting.
        if(migrationRunning) {
            return
        }
        migrationRunning = true
        try {
            val dataVersion = ServiceLocator.data.schemaVersion;
            // migrate runs only when the version passes both checks: 0 or 1 migrate, 2 or more do
            // nothing.
            if ((dataVersion < 2)) {
                if (dataVersion <= 1) {
                    migrate(context)
                }
            }
        } finally {
            // Runs even when migrate throws, so the flag never stays set and a later call can try
            // again.
            migrationRunning = false
        }
    }
}
