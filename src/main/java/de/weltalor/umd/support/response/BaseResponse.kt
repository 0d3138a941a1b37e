package de.weltalor.umd.support.response

import com.google.gson.annotations.SerializedName

/**
 * Base class for service responses, carrying the result status.
 */
abstract class BaseResponse {
    /**
     * Gson fills this from the "status" key; nothing here exposes it.
     */
    @SerializedName("status")
    private var status: String? = null
}
