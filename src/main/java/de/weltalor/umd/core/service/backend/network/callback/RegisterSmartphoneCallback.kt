package de.weltalor.umd.core.service.backend.network.callback

import de.weltalor.umd.layer.model.network.request.RegisterSmartphoneRequest
import de.weltalor.umd.support.response.SecurityTokenResponse

/**
 * Receives the security token the backend issued for the registered smartphone.
 */
interface RegisterSmartphoneCallback : ErrorCallback {

    fun onSmartphoneRegistered(request: RegisterSmartphoneRequest, response: SecurityTokenResponse)
}
