package de.weltalor.umd.core.service.backend.network.callback

import de.weltalor.umd.layer.model.network.request.SendFunctionTestEmergencyMessageRequest
import de.weltalor.umd.support.response.EventResponse

/**
 * Told when the backend took the function test emergency message.
 */
interface SendFunctionTestMessageCallback : ErrorCallback {

    fun onFunctionTestMessageSent(request: SendFunctionTestEmergencyMessageRequest, response: EventResponse)
}
