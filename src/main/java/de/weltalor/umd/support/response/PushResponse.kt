/*
 * Result carrying the server's current timestamp and a list of push messages; messageList stays
 * null when the key is absent.
 */
package de.weltalor.umd.support.response

import com.google.gson.annotations.SerializedName
import de.weltalor.umd.layer.model.push.PushMessage

class PushResponse : BaseResponse() {
    @SerializedName("currentTimestamp")
    private var currentTimestamp: Long = 0

    @SerializedName("messageList")
    var messageList: Array<PushMessage>? = null
        private set
}
