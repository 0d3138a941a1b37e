package de.weltalor.umd.layer.model.network.request

import com.google.gson.annotations.SerializedName

import de.weltalor.umd.core.ServiceLocator

/**
 * Class which defines the attributes of the update push reference request.
 *
 * @param deviceId ID of the device
 * @param sensorInformationList List of sensor information
 * @param newPushReference New push reference of the smartphone
 * @param osVersion Version of the operating system
 * @param appVersion Version of the mobile application
 */
class UpdatePushReferenceRequest (@SerializedName("accountID") private val accountID: String,
                                  @SerializedName("securityToken") private val securityToken: String,
                                  @SerializedName("newPushReference") private val newPushReference: String,
                                  @SerializedName("sensorInformationList") private val sensorInformationList: Array<SensorInformation>,
                                  @SerializedName("appDeviceID") private val deviceId: String = ServiceLocator.data.getAppDeviceId(),
                                  @SerializedName("osVersion") private val osVersion: String = ServiceLocator.data.getOsVersion(),
                                  @SerializedName("appVersion") private val appVersion: String = ServiceLocator.data.getAppVersion(),
                                  ) : BaseRequest(RequestType.UPDATE_PUSH_REFERENCE)
