package de.weltalor.umd.layer.model.network.request

import com.google.gson.annotations.SerializedName

import de.weltalor.umd.core.ServiceLocator

/**
 * Class which defines the attributes of the get push messages request.
 *
 * @param deviceId ID of the device
 * @param lastTimestamp Timestamp of the last received push messages
 */
class GetPushMessagesRequest (@SerializedName("accountID") private val accountID: String,
                              @SerializedName("securityToken") private val securityToken: String,
                              @SerializedName("appDeviceID") private val deviceId: String = ServiceLocator.data.getAppDeviceId(),
                              @SerializedName("lastTimestamp") private val lastTimestamp: Long = ServiceLocator.data.getLastPushTimestamp()) : BaseRequest(RequestType.GET_PUSH_MESSAGES)
