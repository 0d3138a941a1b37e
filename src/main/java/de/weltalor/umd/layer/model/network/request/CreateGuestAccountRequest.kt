package de.weltalor.umd.layer.model.network.request

import com.google.gson.annotations.SerializedName

/**
 * Class which defines the attributes of the create guest account request.
 */
class CreateGuestAccountRequest(@SerializedName("accountID") private val accountID :String,
                                @SerializedName("securityToken") private val securityToken :String,
                                @SerializedName("guestAccountAlias") private val guestAccountAlias : String) : BaseRequest(RequestType.CREATE_GUEST_ACCOUNT)
