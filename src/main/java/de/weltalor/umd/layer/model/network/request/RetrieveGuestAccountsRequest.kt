package de.weltalor.umd.layer.model.network.request

import com.google.gson.annotations.SerializedName

/**
 * Class which defines the attributes of the retrieve guest accounts request.
 */
class RetrieveGuestAccountsRequest(@SerializedName("accountID") val accountID: String,
                                   @SerializedName("securityToken") private val securityToken: String) :  BaseRequest(RequestType.RETRIEVE_GUEST_ACCOUNTS)
