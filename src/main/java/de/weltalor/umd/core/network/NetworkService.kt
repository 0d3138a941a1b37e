/*
 * Declares the backend operations as pairs of a request object and a callback: every callback type
 * extends ErrorCallback and adds one success method that gets the same request back together with
 * a response type of its own. No method returns a value, so a caller learns the result only
 * through the callback it passes in.
 */
package de.weltalor.umd.core.network

import android.content.Context
import de.weltalor.umd.core.service.backend.network.callback.AccountCallback
import de.weltalor.umd.core.service.backend.network.callback.CreateGuestAccountCallback
import de.weltalor.umd.core.service.backend.network.callback.DeleteGuestAccountCallback
import de.weltalor.umd.core.service.backend.network.callback.GuestSyncCallback
import de.weltalor.umd.core.service.backend.network.callback.LicensePlateCallback
import de.weltalor.umd.core.service.backend.network.callback.RegisterSensorCallback
import de.weltalor.umd.core.service.backend.network.callback.RegisterSmartphoneCallback
import de.weltalor.umd.core.service.backend.network.callback.SendFunctionTestMessageCallback
import de.weltalor.umd.core.service.backend.network.callback.UpdatePushReferenceCallback
import de.weltalor.umd.layer.model.network.request.CreateGuestAccountRequest
import de.weltalor.umd.layer.model.network.request.DeleteGuestAccountRequest
import de.weltalor.umd.layer.model.network.request.GetPushMessagesRequest
import de.weltalor.umd.layer.model.network.request.RegisterSensorRequest
import de.weltalor.umd.layer.model.network.request.RegisterSmartphoneRequest
import de.weltalor.umd.layer.model.network.request.RetrieveGuestAccountsRequest
import de.weltalor.umd.layer.model.network.request.SendCarLicensePlateRequest
import de.weltalor.umd.layer.model.network.request.SendFunctionTestEmergencyMessageRequest
import de.weltalor.umd.layer.model.network.request.UpdatePushReferenceRequest

/**
 * The backend calls of the app. Each call resolves its endpoint from the given context and
 * reports the outcome to the callback, either through its success method or through onError.
 */
interface NetworkService {

    /**
     * Success arrives as onLicensePlateSent with a VoidResponse, so only the fact of acceptance
     * comes back.
     */
    fun sendCarLicensePlate(sendCarLicensePlateRequest: SendCarLicensePlateRequest,
                            context: Context, callback: LicensePlateCallback)

    /**
     * Success arrives as onGuestAccountDeleted with a SimpleResponse.
     */
    fun deleteGuestAccount(deleteGuestAccountRequest: DeleteGuestAccountRequest,
                           context: Context, callback: DeleteGuestAccountCallback)

    /**
     * The guest list comes back through onGuestAccountsRetrieved as a GuestAccountListResponse.
     */
    fun retrieveGuestAccounts(retrieveGuestAccountsRequest: RetrieveGuestAccountsRequest,
                              context: Context, callback: GuestSyncCallback)

    /**
     * The created account comes back through onGuestAccountCreated as a GuestAccountResponse.
     */
    fun createGuestAccount(createGuestAccountRequest: CreateGuestAccountRequest,
                           context: Context, callback: CreateGuestAccountCallback)

    /**
     * The issued token comes back through onSmartphoneRegistered as a SecurityTokenResponse.
     */
    fun registerSmartphone(registerSmartphoneRequest: RegisterSmartphoneRequest,
                           context: Context, callback: RegisterSmartphoneCallback)

    /**
     * Success arrives as onFunctionTestMessageSent with an EventResponse.
     */
    fun sendFunctionTestMessage(sendFunctionTestMessageRequest: SendFunctionTestEmergencyMessageRequest,
                                context: Context, callback: SendFunctionTestMessageCallback)

    /**
     * Success arrives as onPushReferenceUpdated with a TimestampResponse.
     */
    fun updatePushReference(updatePushReferenceRequest: UpdatePushReferenceRequest,
                            context: Context, callback: UpdatePushReferenceCallback)

    /**
     * Success arrives as onSensorRegistered with a PlainResponse.
     */
    fun registerSensor(registerSensorRequest: RegisterSensorRequest,
                       context: Context, callback: RegisterSensorCallback)

    /**
     * Takes an AccountCallback rather than a push specific callback; the messages arrive through
     * onPushMessagesReceived as a PushResponse.
     */
    fun getPushMessages(getPushMessagesRequest: GetPushMessagesRequest,
                        context: Context, callback: AccountCallback)
}
