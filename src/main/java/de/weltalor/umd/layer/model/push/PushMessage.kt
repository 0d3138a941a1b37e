/*
 * Holds one push message as Gson fills it from the JSON keys named in @SerializedName. Every field
 * is nullable and starts as null, so a key missing from the payload stays null. Only messageCode,
 * accountId, testSuccessful and messageTime can be read from outside.
 */
package de.weltalor.umd.layer.model.push

import com.google.gson.annotations.SerializedName

/**
 * Payload of a push message, deserialized by Gson.
 */
class PushMessage {

    @SerializedName("messageCode")
    var messageCode: PushMessageCode? = null

    @SerializedName("accountID")
    var accountId: String? = null      //TODO nullable notwendig?

    @SerializedName("reasonCode")
    private val reasonCode: Short? = null

    @SerializedName("testSuccessful")
    var testSuccessful: Boolean? = null

    @SerializedName("title")
    private val title: String? = null

    @SerializedName("text")
    private val text: String? = null

    @SerializedName("version")
    private val version: Int? = null

    @SerializedName("licensePlateNumber")
    private val licensePlateNumber: String? = null

    @SerializedName("messageTime")
    var messageTime: Long? = null


}
