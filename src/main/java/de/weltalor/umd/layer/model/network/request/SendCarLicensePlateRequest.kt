package de.weltalor.umd.layer.model.network.request

import com.google.gson.annotations.SerializedName

/**
 * Class which defines the attributes of the send car license plate request.
 *
 * Sends three car license plates to the server.
 */
class SendCarLicensePlateRequest (@SerializedName("accountID") private val accountID :String,
                                  @SerializedName("securityToken") private val securityToken :String,
                                  @SerializedName("licensePlateNumber1") private val licensePlateNumber1: String,
                                  @SerializedName("licensePlateNumber2") private val licensePlateNumber2: String,
                                  @SerializedName("licensePlateNumber3") private val licensePlateNumber3 : String) : BaseRequest(RequestType.SEND_CAR_LICENSE_PLATE)
