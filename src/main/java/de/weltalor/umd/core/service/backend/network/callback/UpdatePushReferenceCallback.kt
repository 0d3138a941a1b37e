package de.weltalor.umd.core.service.backend.network.callback

import de.weltalor.umd.layer.model.network.request.UpdatePushReferenceRequest
import de.weltalor.umd.support.response.TimestampResponse

/**
 * Told when the backend stored the new push reference.
 */
interface UpdatePushReferenceCallback : ErrorCallback {

    fun onPushReferenceUpdated(request: UpdatePushReferenceRequest, response: TimestampResponse)
}
