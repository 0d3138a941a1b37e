package de.weltalor.umd.core.service.backend.network.callback

import de.weltalor.umd.layer.model.network.request.BaseRequest
import de.weltalor.umd.layer.model.network.response.error.RequestErrorMessages

/**
 * Base of every network callback: the request failed (no answer, timeout, error status from the
 * backend or the request could not be sent).
 */
interface ErrorCallback {

    fun onError(request: BaseRequest, errorResponse: RequestErrorMessages)
}
