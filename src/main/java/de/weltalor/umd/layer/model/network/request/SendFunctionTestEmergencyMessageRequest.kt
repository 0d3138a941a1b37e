package de.weltalor.umd.layer.model.network.request

import com.google.gson.annotations.SerializedName

import de.weltalor.umd.layer.model.database.emergency.EventType
import de.weltalor.umd.layer.model.phone.PhoneNetworkClass

/**
 * Class which defines the attributes of the send function test emergency message request.
 */
class SendFunctionTestEmergencyMessageRequest(@SerializedName("accountID") private val accountID :String,
                                              @SerializedName("securityToken") private val securityToken: String,
                                              @SerializedName("automaticInvocation") private val automaticInvocation : Boolean,
                                              @SerializedName("eventType") private val eventType: EventType,
                                              @SerializedName("timeOfEventTimestamp") private val timeOfEventTimestamp : Long,
                                              @SerializedName("deviceSentTimestamp") private val deviceSentTimestamp: Long,
                                              @SerializedName("countryCode") private val countryCode: Byte,
                                              @SerializedName("sensorData") private val sensorData: Short? = null,
                                              @SerializedName("sequenceNumber") private val sequenceNumber: Int? = null,
                                              @SerializedName("networkClass") private val networkClass: PhoneNetworkClass? = null,
                                              @SerializedName("networkProperties") private val networkClassName: String? = null,
                                              @SerializedName("positionList") private val positionList: Array<Unit> = Array(0) {})
                                                : BaseRequest(RequestType.SEND_FUNCTION_TEST_EMERGENCY_MESSAGE)
