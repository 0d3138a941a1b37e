package de.weltalor.umd.core.service.backend.network.callback

import de.weltalor.umd.layer.model.network.request.SendCarLicensePlateRequest
import de.weltalor.umd.support.response.VoidResponse

/**
 * Told when the backend took the car license plate.
 */
interface LicensePlateCallback : ErrorCallback {

    fun onLicensePlateSent(request: SendCarLicensePlateRequest, response: VoidResponse)
}
