package de.weltalor.umd.layer.model.network.request

import com.google.gson.annotations.SerializedName

/**
 * Class which defines the attributes of the delete guest account request.
 */
class DeleteGuestAccountRequest(@SerializedName("accountID") private val accountID :String,
                                @SerializedName("securityToken") private val securityToken :String,
                                @SerializedName("guestAccountID") private val guestAccountID : String) :  BaseRequest(RequestType.DELETE_GUEST_ACCOUNT)
