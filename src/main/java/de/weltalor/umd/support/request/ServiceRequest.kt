package de.weltalor.umd.support.request

import com.android.volley.Response
import de.weltalor.umd.layer.model.network.request.BaseRequest

/**
 * Class encapsulating the parameters for service requests.
 *
 *
 * This class encapsulates the following parameters:
 * - volleyRequest - an instance of type BaseRequest
 * - method - an integer value specifying the HTTP method type
 * - serviceUrl - a string specifying the URL of the service
 * - responseListener - an instance of type Response.Listener
 * - errorListener - an instance of type Response.ErrorListener
 * - timeoutMs - an integer value specifying the timeout
 * - maxRetries - an integer value specifying the maximum number of retries for failed requests
 * - backoffMultiplier - a float value specifying the backoff multiplier
 *
 */
class ServiceRequest(
        val volleyRequest: BaseRequest,
        val method: Int,
        val serviceUrl: String,
        val responseListener: Response.Listener<*>,
        val errorListener: Response.ErrorListener,
        val timeoutMs: Int,
        val maxRetries: Int,
        val backoffMultiplier: Float)
