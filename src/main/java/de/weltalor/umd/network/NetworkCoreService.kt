/*
 * Turns each typed backend request into a ServiceRequest, hands it to one shared
 * NetworkRequestHandler, and routes the answer back to the caller's callback. Each public method
 * follows the same path: it builds a success listener and an error listener bound to the request
 * and callback, reads the endpoint URI from a string resource, and enqueues the ServiceRequest. A
 * success listener turns the JSONObject body into a typed response with Gson and calls one method
 * on the callback. A failure, whether thrown while enqueueing or reported by Volley, ends in
 * ErrorCallback.onError with a RequestErrorMessages tagged with the request's requestType. Each
 * callback type is passed where an ErrorCallback is expected, so each one must extend it.
 */
package de.weltalor.umd.network

import android.content.Context
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.google.gson.Gson
import de.weltalor.umd.R
import de.weltalor.umd.layer.model.network.request.BaseRequest
import de.weltalor.umd.layer.model.network.request.CreateGuestAccountRequest
import de.weltalor.umd.layer.model.network.request.DeleteGuestAccountRequest
import de.weltalor.umd.layer.model.network.request.GetPushMessagesRequest
import de.weltalor.umd.layer.model.network.request.RegisterSensorRequest
import de.weltalor.umd.layer.model.network.request.RegisterSmartphoneRequest
import de.weltalor.umd.layer.model.network.request.RetrieveGuestAccountsRequest
import de.weltalor.umd.layer.model.network.request.SendCarLicensePlateRequest
import de.weltalor.umd.layer.model.network.request.SendFunctionTestEmergencyMessageRequest
import de.weltalor.umd.layer.model.network.request.UpdatePushReferenceRequest
import de.weltalor.umd.layer.model.network.response.error.ErrorStatus
import de.weltalor.umd.layer.model.network.response.error.RequestErrorMessages
import de.weltalor.umd.core.network.NetworkService
import de.weltalor.umd.core.service.backend.network.callback.AccountCallback
import de.weltalor.umd.core.service.backend.network.callback.CreateGuestAccountCallback
import de.weltalor.umd.core.service.backend.network.callback.DeleteGuestAccountCallback
import de.weltalor.umd.core.service.backend.network.callback.ErrorCallback
import de.weltalor.umd.core.service.backend.network.callback.GuestSyncCallback
import de.weltalor.umd.core.service.backend.network.callback.LicensePlateCallback
import de.weltalor.umd.core.service.backend.network.callback.RegisterSensorCallback
import de.weltalor.umd.core.service.backend.network.callback.RegisterSmartphoneCallback
import de.weltalor.umd.core.service.backend.network.callback.SendFunctionTestMessageCallback
import de.weltalor.umd.core.service.backend.network.callback.UpdatePushReferenceCallback
import de.weltalor.umd.support.request.ServiceRequest
import de.weltalor.umd.support.response.EventResponse
import de.weltalor.umd.support.response.GuestAccountListResponse
import de.weltalor.umd.support.response.GuestAccountResponse
import de.weltalor.umd.support.response.PlainResponse
import de.weltalor.umd.support.response.PushResponse
import de.weltalor.umd.support.response.SecurityTokenResponse
import de.weltalor.umd.support.response.SimpleResponse
import de.weltalor.umd.support.response.TimestampResponse
import de.weltalor.umd.support.response.VoidResponse
import de.weltalor.umd.util.Logger
import org.json.JSONObject

/**
 * der zentrale Netzwerk-Service: leitet alle Anfragen an den [NetworkRequestHandler] weiter.
 */
class NetworkCoreService(context: Context) : NetworkService {
    /**
     * Created once per service from the constructor's context and shared by every request method
     * below; all sending goes through enqueueRequest into this handler.
     */
    private val client: NetworkRequestHandler = NetworkRequestHandler(context)

    /**
     * The context argument only resolves the endpoint URI and is separate from the context given
     * to the constructor. Both listeners keep the same request and callback, so the answer arrives
     * paired with the request that caused it.
     */
    override fun sendCarLicensePlate(sendCarLicensePlateRequest: SendCarLicensePlateRequest,
                                     context: Context, callback: LicensePlateCallback) {
        val listener = SendCarLicensePlateListener(sendCarLicensePlateRequest, callback)
        // Each error listener is built from the typed request itself, so onError reports that
        // BaseRequest whether the failure was an HTTP answer or a transport problem.
        val errorListener = createErrorListener(sendCarLicensePlateRequest, callback)

        // getString runs before enqueueRequest's try block, so an exception here reaches the
        // caller of this method instead of the callback.
        val uri = context.getString(R.string.uri_car_license_plate_registration)
        // The method code, the numeric settings and their order are repeated unchanged in all nine
        // request methods of this class; keep them in step if ServiceRequest's parameters change.
        enqueueRequest(ServiceRequest(
            sendCarLicensePlateRequest,
            2, // Volley Request.Method.PUT
            uri,
            listener,
            errorListener,
            10000,
            0,
            0.0f), callback)
    }

    /**
     * Same flow as sendCarLicensePlate. Only the URI resource, the listener class and the callback
     * type differ, and together they decide which response type the body is parsed into.
     */
    override fun deleteGuestAccount(
        deleteGuestAccountRequest: DeleteGuestAccountRequest,
        context: Context, callback: DeleteGuestAccountCallback
    ) {
        val listener = DeleteGuestAccountListener(deleteGuestAccountRequest, callback)
        val errorListener = createErrorListener(deleteGuestAccountRequest, callback)

        val uri = context.getString(R.string.uri_guest_user_deletion)
        enqueueRequest(ServiceRequest(
            deleteGuestAccountRequest,
            2, // Volley Request.Method.PUT
            uri,
            listener,
            errorListener,
            10000,
            0,
            0.0f), callback)
    }

    /**
     * Uses the same method code and settings as the other requests; the whole guest list comes
     * back in one response body.
     */
    override fun retrieveGuestAccounts(
        retrieveGuestAccountsRequest: RetrieveGuestAccountsRequest,
        context: Context, callback: GuestSyncCallback
    ) {
        val listener = RetrieveGuestAccountsListener(retrieveGuestAccountsRequest, callback)
        val errorListener = createErrorListener(retrieveGuestAccountsRequest, callback)

        val uri = context.getString(R.string.uri_retrieve_guest_accounts)
        enqueueRequest(ServiceRequest(
            retrieveGuestAccountsRequest,
            2, // Volley Request.Method.PUT
            uri,
            listener,
            errorListener,
            10000,
            0,
            0.0f), callback)
    }

    /**
     * Like the other account calls, the result only reaches the caller through
     * CreateGuestAccountCallback, never as a return value.
     */
    override fun createGuestAccount(
        createGuestAccountRequest: CreateGuestAccountRequest,
        context: Context, callback: CreateGuestAccountCallback
    ) {
        val listener = CreateGuestAccountListener(createGuestAccountRequest, callback)
        val errorListener = createErrorListener(createGuestAccountRequest, callback)

        val uri = context.getString(R.string.uri_guest_user_registration)
        enqueueRequest(ServiceRequest(
            createGuestAccountRequest,
            2, // Volley Request.Method.PUT
            uri,
            listener,
            errorListener,
            10000,
            0,
            0.0f), callback)
    }

    /**
     * The smartphone registration result is delivered only through the callback; nothing is stored
     * in this service.
     */
    override fun registerSmartphone(
        registerSmartphoneRequest: RegisterSmartphoneRequest,
        context: Context, callback: RegisterSmartphoneCallback
    ) {
        val listener = RegisterSmartphoneListener(registerSmartphoneRequest, callback)
        val errorListener = createErrorListener(registerSmartphoneRequest, callback)

        val uri = context.getString(R.string.uri_account_data_registration)
        enqueueRequest(ServiceRequest(
            registerSmartphoneRequest,
            2, // Volley Request.Method.PUT
            uri,
            listener,
            errorListener,
            10000,
            0,
            0.0f), callback)
    }

    /**
     * Goes through the same error path as every other request, so a timeout or a missing
     * connection is reported as TIMEOUT or NETWORK, not as a failed test message.
     */
    override fun sendFunctionTestMessage(
        sendFunctionTestMessageRequest: SendFunctionTestEmergencyMessageRequest,
        context: Context, callback: SendFunctionTestMessageCallback
    ) {
        val listener = SendFunctionTestMessageListener(sendFunctionTestMessageRequest, callback)
        val errorListener = createErrorListener(sendFunctionTestMessageRequest, callback)

        val uri = context.getString(R.string.uri_emergency_send_request)
        enqueueRequest(ServiceRequest(
            sendFunctionTestMessageRequest,
            2, // Volley Request.Method.PUT
            uri,
            listener,
            errorListener,
            10000,
            0,
            0.0f), callback)
    }

    /**
     * The push reference update shares the settings of every other request; only the URI resource
     * and the listener differ.
     */
    override fun updatePushReference(
        updatePushReferenceRequest: UpdatePushReferenceRequest,
        context: Context, callback: UpdatePushReferenceCallback
    ) {
        val listener = UpdatePushReferenceListener(updatePushReferenceRequest, callback)
        val errorListener = createErrorListener(updatePushReferenceRequest, callback)

        val uri = context.getString(R.string.uri_update_push_reference)
        enqueueRequest(ServiceRequest(
            updatePushReferenceRequest,
            2, // Volley Request.Method.PUT
            uri,
            listener,
            errorListener,
            10000,
            0,
            0.0f), callback)
    }

    /**
     * Same pattern as the other methods; the sensor result goes back through
     * RegisterSensorCallback.
     */
    override fun registerSensor(registerSensorRequest: RegisterSensorRequest,
                                context: Context, callback: RegisterSensorCallback) {
        val listener = RegisterSensorListener(registerSensorRequest, callback)
        val errorListener = createErrorListener(registerSensorRequest, callback)

        val uri = context.getString(R.string.uri_sensor_data_registration)
        enqueueRequest(ServiceRequest(
            registerSensorRequest,
            2, // Volley Request.Method.PUT
            uri,
            listener,
            errorListener,
            10000,
            0,
            0.0f), callback)
    }

    /**
     * The AccountCallback passed here receives either onPushMessagesReceived or onError from this
     * class.
     */
    override fun getPushMessages(getPushMessagesRequest: GetPushMessagesRequest,
                                 context: Context, callback: AccountCallback) {
        val listener = GetPushMessagesListener(getPushMessagesRequest, callback)
        val errorListener = createErrorListener(getPushMessagesRequest, callback)

        val uri = context.getString(R.string.uri_get_push_messages)
        enqueueRequest(ServiceRequest(
            getPushMessagesRequest,
            2, // Volley Request.Method.PUT
            uri,
            listener,
            errorListener,
            10000,
            0,
            0.0f), callback)
    }

    /**
     * erstellt einen standard [VolleyErrorListener]
     */
    private fun createErrorListener(request: BaseRequest,
                                    callback: ErrorCallback): Response.ErrorListener
            = VolleyErrorListener(callback, request)

    /**
     * versucht die Anfrage zu senden und meldet einen technischen Fehler an den Callback, falls das scheitert.
     */
    private fun enqueueRequest(serviceRequest: ServiceRequest, callback: ErrorCallback) {
        // Only exceptions thrown synchronously by sendRequest are caught here; failures that arise
        // later arrive through VolleyErrorListener instead.
        try {
            client.sendRequest(serviceRequest)
        } catch (e: Exception) {
            Logger.errorWithThrowable("NetworkCoreService",
                    "Unable to send request.", e)
            // Reports TECHNICAL_PROBLEM and identifies the request through the ServiceRequest's
            // volleyRequest, so the caller still gets onError even though nothing reached the
            // network.
            callback.onError(serviceRequest.volleyRequest, RequestErrorMessages(ErrorStatus.TECHNICAL_PROBLEM,
                    serviceRequest.volleyRequest.requestType))
        }
    }

    /**
     * Fehler-Handling für Volley: liest die Fehlerantwort des Servers aus oder
     * ordnet den Volley-Fehlertyp einem [ErrorStatus] zu.
     */
    private class VolleyErrorListener(private val callback: ErrorCallback,
                                      private val request: BaseRequest) : Response.ErrorListener {
        /**
         * Chooses the error in two stages: without a response body, the Volley error class sets
         * the status; with a body, the server's own JSON error is used.
         */
        override fun onErrorResponse(error: VolleyError) {
            // keine Daten vom Server bekommen?
            if (null == error.networkResponse?.data) {
                Logger.error("NetworkCoreService", "Received ${error.javaClass} error from Volley")
                // gibts das Volley Timeout
                if (error is TimeoutError) {
                    callback.onError(request, RequestErrorMessages(ErrorStatus.TIMEOUT,
                            request.requestType))
                }
                // keine verbindung zum Server?
                else if (error is NoConnectionError || error is NetworkError) {
                    callback.onError(request, RequestErrorMessages(ErrorStatus.NETWORK,
                            request.requestType))
                }
                // sonstiges Problem
                else {
                    // Any other error without a body, for example a ServerError without data, gets
                    // the status that RequestErrorMessages supplies when only requestType is
                    // passed.
                    callback.onError(request, RequestErrorMessages(requestType = request.requestType))
                }
                // Returning here keeps the parsing below from running on a response without data.
                return
            }

            // Werte auslesen
            try {
                // The bytes are decoded with the platform default charset, which is UTF-8 on
                // Android. The !! cannot fail, because a null body already returned above.
                val errorMessage = String(error.networkResponse?.data!!)
                // Gson binds the server's error JSON straight onto RequestErrorMessages. An empty
                // body gives "", for which fromJson returns null, so the next line throws;
                // malformed JSON throws here. Both cases end in the catch block.
                val requestError = Gson().fromJson(errorMessage, RequestErrorMessages::class.java)
                // The request type comes from the local request, not from the server body, so the
                // callback can tell which call failed whatever the server sent.
                requestError.setRequestType(request.requestType)
                Logger.error("NetworkCoreService", "Received ${requestError.status} from CL-B")
                // Server-supplied fields are passed on as parsed; only the request type was
                // overwritten.
                callback.onError(request, requestError)
            } catch (e: Exception) {
                // Any parse failure falls back to the same default error as an unclassified Volley
                // error, so this method still calls the callback once.
                Logger.error("NetworkCoreService", "Received UNKNOWN from CL-B: ${e.message}")
                callback.onError(request, RequestErrorMessages(requestType = request.requestType))
            }
        }
    }

    /**
     * verarbeitet den [VoidResponse] und ruft [LicensePlateCallback.onLicensePlateSent] auf.
     */
    private class SendCarLicensePlateListener(private val request: SendCarLicensePlateRequest,
                                              private val callback: LicensePlateCallback)
            : Response.Listener<JSONObject> {
        /**
         * Unlike the other listeners, this one declares the response nullable, but the !! below
         * makes a null response throw before any logging or callback.
         */
        override fun onResponse(response: JSONObject?) {
            // Each success listener first logs the request type and the body at verbose level,
            // pretty-printed with an indent of 4.
            Logger.verbose("NetworkCoreService", "${request.requestType}\n"
                    + response!!.toString(4))

            // The JSONObject is serialized back to a string so Gson can bind it to the response
            // type. A Gson exception here is not caught in this class, and the callback is then
            // not called.
            val sendCarLicensePlateResponse = Gson().fromJson(response.toString(),
                    VoidResponse::class.java)
            callback.onLicensePlateSent(request, sendCarLicensePlateResponse)
        }
    }

    /**
     * verarbeitet den [SimpleResponse] und ruft [DeleteGuestAccountCallback.onGuestAccountDeleted] auf.
     */
    private class DeleteGuestAccountListener(private val request: DeleteGuestAccountRequest,
                                             private val callback: DeleteGuestAccountCallback)
            : Response.Listener<JSONObject> {
        /**
         * Non-null parameter: the body is used directly without an assertion.
         */
        override fun onResponse(response: JSONObject) {
            Logger.verbose("NetworkCoreService", "${request.requestType}\n"
                    + response.toString(4))

            // A new Gson instance is built for each response, as in every listener here, so no
            // parser state is shared between calls.
            val deleteGuestAccountResponse = Gson().fromJson(response.toString(),
                    SimpleResponse::class.java)
            callback.onGuestAccountDeleted(request, deleteGuestAccountResponse)
        }
    }

    /**
     * verarbeitet den [GuestAccountListResponse] und ruft [GuestSyncCallback.onGuestAccountsRetrieved] auf.
     */
    private class RetrieveGuestAccountsListener(private val request: RetrieveGuestAccountsRequest,
                                                private val callback: GuestSyncCallback)
            : Response.Listener<JSONObject> {
        /**
         * Same log, parse and callback order as the other listeners; parsing finishes before the
         * callback runs.
         */
        override fun onResponse(response: JSONObject) {
            Logger.verbose("NetworkCoreService", "${request.requestType}\n"
                    + response.toString(4))

            val retrieveGuestAccountsResponse = Gson().fromJson(response.toString(),
                    GuestAccountListResponse::class.java)
            // The callback receives the parsed list together with the request that asked for it.
            callback.onGuestAccountsRetrieved(request, retrieveGuestAccountsResponse)
        }
    }

    /**
     * verarbeitet den [GuestAccountResponse] und ruft [CreateGuestAccountCallback.onGuestAccountCreated] auf.
     */
    private class CreateGuestAccountListener(private val request: CreateGuestAccountRequest,
                                             private val callback: CreateGuestAccountCallback)
            : Response.Listener<JSONObject> {
        /**
         * The raw JSON is logged before parsing, so it still appears in the verbose log when Gson
         * then fails.
         */
        override fun onResponse(response: JSONObject) {
            Logger.verbose("NetworkCoreService", "${request.requestType}\n"
                    + response.toString(4))

            val createGuestAccountResponse = Gson().fromJson(response.toString(),
                    GuestAccountResponse::class.java)
            // Passing the original request along lets the callback relate the created account to
            // the call that produced it.
            callback.onGuestAccountCreated(request, createGuestAccountResponse)
        }
    }

    /**
     * verarbeitet den [SecurityTokenResponse] und ruft [RegisterSmartphoneCallback.onSmartphoneRegistered] auf.
     */
    private class RegisterSmartphoneListener(private val request: RegisterSmartphoneRequest,
                                             private val callback: RegisterSmartphoneCallback)
            : Response.Listener<JSONObject> {
        /**
         * Logs the body at verbose level before parsing, like every listener here.
         */
        override fun onResponse(response: JSONObject) {
            Logger.verbose("NetworkCoreService", "${request.requestType}\n"
                    + response.toString(4))

            val registerSmartphoneResponse = Gson().fromJson(response.toString(),
                    SecurityTokenResponse::class.java)
            // The parsed SecurityTokenResponse is passed on as it is; this class keeps no
            // reference to it.
            callback.onSmartphoneRegistered(request, registerSmartphoneResponse)
        }
    }

    /**
     * verarbeitet den [EventResponse] und ruft [SendFunctionTestMessageCallback.onFunctionTestMessageSent] auf.
     */
    private class SendFunctionTestMessageListener(private val request: SendFunctionTestEmergencyMessageRequest,
                                                  private val callback: SendFunctionTestMessageCallback)
            : Response.Listener<JSONObject> {
        /**
         * Its response type, EventResponse, differs from the type names of the other listeners;
         * the flow is the same.
         */
        override fun onResponse(response: JSONObject) {
            Logger.verbose("NetworkCoreService", "${request.requestType}\n"
                    + response.toString(4))

            val sendEmergencyMessageResponse = Gson().fromJson(response.toString(),
                    EventResponse::class.java)
            // The callback gets the request and the parsed event response and is reached only
            // after fromJson returns.
            callback.onFunctionTestMessageSent(request, sendEmergencyMessageResponse)
        }
    }

    /**
     * verarbeitet den [TimestampResponse] und ruft [UpdatePushReferenceCallback.onPushReferenceUpdated] auf.
     */
    private class UpdatePushReferenceListener(private val request: UpdatePushReferenceRequest,
                                              private val callback: UpdatePushReferenceCallback)
            : Response.Listener<JSONObject> {
        /**
         * Same flow as the other listeners: log, parse, then one callback call.
         */
        override fun onResponse(response: JSONObject) {
            Logger.verbose("NetworkCoreService", "${request.requestType}\n"
                    + response.toString(4))

            val updatePushReferenceResponse = Gson().fromJson(response.toString(),
                    TimestampResponse::class.java)
            // Only the TimestampResponse reaches the callback; the raw JSON appears only in the
            // verbose log above.
            callback.onPushReferenceUpdated(request, updatePushReferenceResponse)
        }
    }

    /**
     * verarbeitet den [PlainResponse] und ruft [RegisterSensorCallback.onSensorRegistered] auf.
     */
    private class RegisterSensorListener(private val request: RegisterSensorRequest,
                                         private val callback: RegisterSensorCallback)
            : Response.Listener<JSONObject> {
        /**
         * Logs the request type and the body before parsing, like the others.
         */
        override fun onResponse(response: JSONObject) {
            Logger.verbose("NetworkCoreService", "${request.requestType}\n"
                    + response.toString(4))

            val registerSensorResponse = Gson().fromJson(response.toString(),
                    PlainResponse::class.java)
            // The sensor result is handed on without further checks; any validation of its fields
            // is left to the callback.
            callback.onSensorRegistered(request, registerSensorResponse)
        }
    }

    /**
     * verarbeitet den [PushResponse] und ruft [AccountCallback.onPushMessagesReceived] auf.
     */
    private class GetPushMessagesListener(private val request: GetPushMessagesRequest,
                                          private val callback: AccountCallback)
            : Response.Listener<JSONObject> {
        /**
         * The last listener follows the same order: log, parse with a new Gson, then call the
         * callback once.
         */
        override fun onResponse(response: JSONObject) {
            Logger.verbose("NetworkCoreService", "${request.requestType}\n"
                    + response.toString(4))

            val getPushMessagesListener = Gson().fromJson(response.toString(),
                    PushResponse::class.java)
            // As in every listener here, the callback is called only after fromJson returns, so a
            // parse exception means no success callback.
            callback.onPushMessagesReceived(request, getPushMessagesListener)
        }
    }
}
