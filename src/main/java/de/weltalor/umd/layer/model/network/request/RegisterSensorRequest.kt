package de.weltalor.umd.layer.model.network.request

import com.google.gson.annotations.SerializedName

import de.weltalor.umd.core.ServiceLocator

/**
 * Class which defines the attributes of the register sensor request.
 *
 * @property deviceManufacturerID ID of the smartphone's manufacturer
 * @property deviceModelID Constant which identifies the smartphone's model
 * @property accountID ID of the registered smartphone
 * @property sensorHardwareVersion Sensor hardware version
 * @property sensorFirmwareVersion Sensor firmware version
 * @property securityToken Security token of the registered smartphone
 * @property sensorEmbeddedID Embedded ID of the sensor
 */

class RegisterSensorRequest(@SerializedName("accountID") val accountID :String,
                            @SerializedName("securityToken") private val securityToken :String,
                            @SerializedName("sensorEmbeddedID") val sensorEmbeddedID: String,
                            @SerializedName("sensorHardwareVersion") private val sensorHardwareVersion: String?,
                            @SerializedName("sensorFirmwareVersion") private val sensorFirmwareVersion: String? ,
                            @SerializedName("deviceManufacturerID") private val deviceManufacturerID: Int = ServiceLocator.data.getSensorDeviceManufacturerId(),
                            @SerializedName("deviceModelID") private val deviceModelID: Int = ServiceLocator.data.getSensorDeviceModelId()) : BaseRequest(RequestType.REGISTER_SENSOR)
