package de.weltalor.umd.core.service.backend.network.callback

import de.weltalor.umd.layer.model.network.request.GetPushMessagesRequest
import de.weltalor.umd.support.response.PushResponse

/**
 * Receives the push messages fetched from the backend.
 */
interface AccountCallback : ErrorCallback {

    fun onPushMessagesReceived(request: GetPushMessagesRequest, response: PushResponse)
}
