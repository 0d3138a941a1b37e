package de.weltalor.umd.support.response

import com.google.gson.annotations.SerializedName

/**
 * Response carrying an event ID and the executed timestamp besides the result status.
 */
class EventResponse : BaseResponse() {
    /**
     * Both fields are private without getters; each stays 0 if missing.
     */
    @SerializedName("eventID")
    private var eventId: Long = 0

    @SerializedName("executedTimestamp")
    private var executedTimestamp: Long = 0
}
