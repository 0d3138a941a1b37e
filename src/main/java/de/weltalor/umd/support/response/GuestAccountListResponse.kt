/*
 * Result of a guest account list request; guestAccountList stays null when the JSON has no such
 * key.
 */
package de.weltalor.umd.support.response

import com.google.gson.annotations.SerializedName

class GuestAccountListResponse : BaseResponse() {
    @SerializedName("executedTimestamp")
    private var executedTimestamp: String? = null

    @SerializedName("guestAccountList")
    var guestAccountList: Array<GuestAccount>? = null
        private set
}
