package de.weltalor.umd.app.support.device

import android.content.Context
import de.weltalor.umd.R

/**
 * Versions and ids this app build is configured with (integer resources).
 *
 * configVersion is the version of the terms of use the user must have accepted,
 * maxFirmwareVersion the version of the data protection terms.
 */
class DeviceInfo(context: Context) {

    val configVersion: Int = context.resources.getInteger(R.integer.use_term_version)

    val maxFirmwareVersion: Int = context.resources.getInteger(R.integer.security_term_version)

    /**
     * Version code of the installed app.
     */
    @Suppress("DEPRECATION")
    val firmwareBuild: Int = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (e: Exception) {
        0
    }

    /**
     * Ids the backend knows the phone, the sensor and the insurer of this app build by.
     */
    val deviceManufacturerId: Int = context.resources.getInteger(R.integer.device_manufacturer_id)

    val deviceModelId: Int = context.resources.getInteger(R.integer.device_model_id)

    val sensorDeviceManufacturerId: Int = context.resources.getInteger(R.integer.sensor_device_manufacturer_id)

    val sensorDeviceModelId: Int = context.resources.getInteger(R.integer.sensor_device_model_id)

    val appInsuranceId: Int = context.resources.getInteger(R.integer.app_insurance_id)
}
