/*
 * Passed to NetworkService.createGuestAccount; a failed call reaches the inherited onError instead
 * of this method.
 */
package de.weltalor.umd.core.service.backend.network.callback

import de.weltalor.umd.layer.model.network.request.CreateGuestAccountRequest
import de.weltalor.umd.support.response.GuestAccountResponse

/**
 * Receives the guest account the backend created.
 */
interface CreateGuestAccountCallback : ErrorCallback {

    /**
     * The request is handed back next to the response.
     */
    fun onGuestAccountCreated(request: CreateGuestAccountRequest, response: GuestAccountResponse)
}
