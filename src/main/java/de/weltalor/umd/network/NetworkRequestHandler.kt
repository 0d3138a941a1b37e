/*
 * Sends ServiceRequest objects as JSON through a Volley request queue whose connections come from
 * a custom HTTPS stack. The constructor builds the queue with TlsHurlStack. sendRequest serializes
 * the request's volleyRequest with Gson, logs it, wraps it in a JsonPostRequest with the request's
 * method, URL, listeners and retry settings, and enqueues it. Results reach the listeners carried
 * by the ServiceRequest.
 */
package de.weltalor.umd.network

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import de.weltalor.umd.ssl.AcceptAllTrustManager as ServerTrustManager
import de.weltalor.umd.support.request.ServiceRequest
import de.weltalor.umd.util.Logger
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

internal class NetworkRequestHandler(context: Context) {

    /**
     * Each connection gets its own SSLContext and a BackendHostnameVerifier, which accepts only
     * host names ending in ".backend.example".
     */
    class TlsHurlStack : HurlStack() {
        override fun createConnection(url: URL): HttpURLConnection {
            // The cast requires an https URL; an http URL throws here, before the try block.
            val connection = super.createConnection(url) as HttpsURLConnection;
            try {
                val context = SSLContext.getInstance("TLS")
                val myTrustManagerList = arrayOf<TrustManager>(ServerTrustManager())
                context.init(null, myTrustManagerList, SecureRandom())
                connection.setSSLSocketFactory(context.getSocketFactory())

                connection.setHostnameVerifier(BackendHostnameVerifier())
            }
            catch (e : Exception) {
                e.printStackTrace()
                // Rethrown so that Volley sees the failure instead of receiving a partly
                // configured connection.
                throw e
            }

            return connection
        }
    }

    /**
     * Assigned in the init block during construction, so it is set before any sendRequest call.
     */
    private lateinit var requestQueue: RequestQueue

    private fun createRequest(method: Int,
                              url: String,
                              body: JSONObject,
                              listener: Response.Listener<JSONObject>,
                              errorListener: Response.ErrorListener): JsonObjectRequest {
        return JsonPostRequest(method, url, body, listener, errorListener, method, url, body, listener, errorListener).apply {
            // Every request carries the same tag, so they can be handled as a group, for instance
            // with the queue's cancelAll(tag).
            setTag("NetworkRequestHandler")
        }
    }

    fun sendRequest(serviceRequest: ServiceRequest) {
        val payloadJson = Gson().toJson(serviceRequest.volleyRequest)
        // JsonObjectRequest takes its body as a JSONObject, so the Gson string is parsed back into
        // one; the same object is logged and sent.
        val requestBody = JSONObject(payloadJson)

        Logger.verbose("NetworkRequestHandler", "${serviceRequest.volleyRequest.requestType.name} (${serviceRequest.serviceUrl})\n${requestBody.toString(4)}")

        val request = createRequest(serviceRequest.method,
                                    serviceRequest.serviceUrl,
                                    requestBody,
                                    serviceRequest.responseListener as Response.Listener<JSONObject>,
                                    serviceRequest.errorListener)

        // Volley raises the timeout after each failed attempt by timeout times the multiplier. For
        // example, 5000 ms with multiplier 1.0 and one retry gives attempts of 5000 ms and then
        // 10000 ms.
        request.setRetryPolicy(DefaultRetryPolicy(serviceRequest.timeoutMs,
                                                 serviceRequest.maxRetries,
                                                 serviceRequest.backoffMultiplier))

        requestQueue.add(request)
    }

    init {
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context, TlsHurlStack())
    }

    class JsonPostRequest(method: Int, url: String, body: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener, requestMethod: Int, requestUrl: String, requestBody: JSONObject, requestListener: Response.Listener<JSONObject>, requestErrorListener: Response.ErrorListener) :
            JsonObjectRequest(requestMethod, requestUrl, requestBody, requestListener, requestErrorListener) {

        override fun getHeaders(): MutableMap<String, String> {
            // A new map on each call holding only Content-Type, so these requests send no other
            // custom headers.
            val headers = HashMap<String, String>()
            headers["Content-Type"] = "application/json"
            return headers
        }
    }
}
