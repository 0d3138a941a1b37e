/*
 * Holds one guest account's ID and alias, filled from JSON and read-only to other classes.
 */
package de.weltalor.umd.support.response

import com.google.gson.annotations.SerializedName

class GuestAccount {
    @SerializedName("guestAccountID")
    var guestAccountId: String? = null
        private set

    @SerializedName("guestAccountAlias")
    var guestAccountAlias: String? = null
        private set
}
