package de.weltalor.umd.core.service.backend.network.callback

import de.weltalor.umd.layer.model.network.request.DeleteGuestAccountRequest
import de.weltalor.umd.support.response.SimpleResponse

/**
 * Told when the backend deleted a guest account.
 */
interface DeleteGuestAccountCallback : ErrorCallback {

    fun onGuestAccountDeleted(request: DeleteGuestAccountRequest, response: SimpleResponse)
}
