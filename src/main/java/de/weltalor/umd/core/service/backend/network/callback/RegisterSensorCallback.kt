package de.weltalor.umd.core.service.backend.network.callback

import de.weltalor.umd.layer.model.network.request.RegisterSensorRequest
import de.weltalor.umd.support.response.PlainResponse

/**
 * Told when the backend registered a sensor.
 */
interface RegisterSensorCallback : ErrorCallback {

    fun onSensorRegistered(request: RegisterSensorRequest, response: PlainResponse)
}
