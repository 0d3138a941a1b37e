/*
 * Carries one sensor's account, hardware, firmware and embedded IDs under Gson field names;
 * UpdatePushReferenceRequest sends an array of these objects.
 */
package de.weltalor.umd.layer.model.network.request

import com.google.gson.annotations.SerializedName

/**
 * Class which defines the attributes of a sensor.
 */
class SensorInformation {
    /**
     * Every field starts null, and Gson's default settings leave null fields out of the JSON.
     */
    @SerializedName("accountID") private var accountID: String? = null
    @SerializedName("sensorHardwareVersion") private var sensorHardwareVersion: String? = null
    @SerializedName("sensorFirmwareVersion") private var sensorFirmwareVersion: String? = null
    @SerializedName("sensorEmbeddedID") private var sensorEmbeddedID: String? = null
}
