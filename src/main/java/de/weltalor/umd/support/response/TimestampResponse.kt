package de.weltalor.umd.support.response

import com.google.gson.annotations.SerializedName

/**
 * Response carrying the executed timestamp besides the result status.
 */
class TimestampResponse : BaseResponse() {
    /**
     * Parsed as Long; a missing key leaves it at 0.
     */
    @SerializedName("executedTimestamp")
    private var executedTimestamp: Long = 0
}
