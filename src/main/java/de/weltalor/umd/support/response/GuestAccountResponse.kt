/*
 * Result carrying one guest account's ID and activation code; each stays null when its key is
 * absent.
 */
package de.weltalor.umd.support.response

import com.google.gson.annotations.SerializedName

class GuestAccountResponse : BaseResponse() {
    @SerializedName("guestAccountID")
    var guestAccountId: String? = null
        private set

    @SerializedName("guestAccountActivationCode")
    var guestAccountActivationCode: String? = null
        private set
}
