/*
 * Gson fills these fields from JSON. When a key is missing, numbers keep 0, booleans keep false
 * and strings stay null.
 */
package de.weltalor.umd.support.response

import com.google.gson.annotations.SerializedName

/**
 * Response carrying a security token, its validity and account details.
 */
class SecurityTokenResponse : BaseResponse() {
    @SerializedName("securityToken")
    var securityToken: String? = null
        private set

    @SerializedName("validFromTimestamp")
    var validFromTimestamp: Long = 0
        private set

    /**
     * Has no public accessor, unlike validFromTimestamp, so other classes cannot read it.
     */
    @SerializedName("validUntilTimestamp")
    private var validUntilTimestamp: Long = 0

    @SerializedName("licensePlateNumber")
    var licensePlateNumber: String? = null
        private set

    @SerializedName("initialRegistration")
    var isInitialRegistration = false
        private set

    @SerializedName("isGuestAccount")
    var isGuestAccount = false
        private set
}
