package de.weltalor.umd.core.service.backend.network.callback

import de.weltalor.umd.layer.model.network.request.RetrieveGuestAccountsRequest
import de.weltalor.umd.support.response.GuestAccountListResponse

/**
 * Receives the guest accounts the backend holds for an account.
 */
interface GuestSyncCallback : ErrorCallback {

    fun onGuestAccountsRetrieved(request: RetrieveGuestAccountsRequest, response: GuestAccountListResponse)
}
