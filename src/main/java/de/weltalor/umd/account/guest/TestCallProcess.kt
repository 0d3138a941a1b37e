/*
 * Runs a test call for an account after checking that the phone can place one. startTestCall fails
 * at once through onLoadFailed when the environment reports no telephone network or an invalid
 * SIM. Otherwise it re-registers the smartphone when the given mobile number differs from the
 * stored one, and then asks the data repository for the test call. onFunctionTestMessageSent
 * starts the call and reports onLoaded, while onError from either request reports onLoadFailed.
 */
package de.weltalor.umd.account.guest

import android.content.Context
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.core.service.backend.network.callback.RegisterSmartphoneCallback
import de.weltalor.umd.core.service.backend.network.callback.SendFunctionTestMessageCallback
import de.weltalor.umd.support.response.EventResponse
import de.weltalor.umd.support.response.SecurityTokenResponse
import de.weltalor.umd.layer.model.network.request.BaseRequest
import de.weltalor.umd.layer.model.network.request.RegisterSmartphoneRequest
import de.weltalor.umd.layer.model.network.request.SendFunctionTestEmergencyMessageRequest
import de.weltalor.umd.layer.model.network.response.error.RequestErrorMessages
import de.weltalor.umd.layer.model.sharedPreferences.MobileNumberValidationState
import de.weltalor.umd.statehandler.EnvironmentStateEvent
import de.weltalor.umd.statehandler.EnvironmentStateMachine

class TestCallProcess(private val applicationContext: Context, private val accountID: String,
                      private val activationCode: String, private val mobileNumber: String,
                      private val processCallback: AccountLoadCallback) : RegisterSmartphoneCallback,
        SendFunctionTestMessageCallback {

    private fun registerSmartphoneForTest() {
        val request = RegisterSmartphoneRequest(accountID, activationCode, mobileNumber = mobileNumber)
        ServiceLocator.network.registerSmartphone(request, applicationContext, this)
    }

    private fun dialTestCall() {
        val serviceLocator = de.weltalor.umd.framework.core.service.ServiceLocator.instance
        // This object is passed as the callback, so the call itself starts only in
        // onFunctionTestMessageSent.
        serviceLocator.dataRepository.requestTestCall(applicationContext, this)
    }

    fun startTestCall() {
        val environmentStateMachine: EnvironmentStateMachine = EnvironmentStateMachine.getInstance()

        val currentState = environmentStateMachine.overallState
        if (EnvironmentStateEvent.matches(
                        currentState,
                        EnvironmentStateEvent.TELEPHONE_NETWORK_NOT_AVAILABLE
                ) || EnvironmentStateEvent.matches(currentState, EnvironmentStateEvent.SIM_INVALID)
        ) {
            // This failure passes a fixed German text, whereas onError passes a message localized
            // through the application context.
            val text = "Im Moment kann kein Testanruf durchgeführt werden. " +
                    "Bitte prüfen Sie Ihre SIM-Karte und den Telefonempfang."
            processCallback.onLoadFailed(text)
        } else {
            // A changed mobile number has to be registered before the test call.
            if (this.mobileNumber != ServiceLocator.data.mobileNumber) {
                registerSmartphoneForTest()
            } else {
                dialTestCall()
            }
        }
    }

    override fun onError(request: BaseRequest, errorResponse: RequestErrorMessages) {
        val message = errorResponse.getMessage(applicationContext)
        processCallback.onLoadFailed(message)
    }

    override fun onSmartphoneRegistered(request: RegisterSmartphoneRequest, response: SecurityTokenResponse) {
        // With the number stored first, a later startTestCall with the same number skips
        // registration and dials directly. The new security token goes to the active account, or
        // an empty string when none was returned.
        ServiceLocator.data.mobileNumber = mobileNumber
        ServiceLocator.data.simID = ServiceLocator.storageService.getNetworkId(applicationContext)
        ServiceLocator.data.mobileNumberValidationState = MobileNumberValidationState.NOT_VERIFIED
        ServiceLocator.data.updateSecurityToken(ServiceLocator.data.activeAccountSID, response.securityToken.orEmpty())
        dialTestCall()
    }

    override fun onFunctionTestMessageSent(request: SendFunctionTestEmergencyMessageRequest, response: EventResponse) {
        val serviceLocator = de.weltalor.umd.framework.core.service.ServiceLocator.instance
        // The call starts only after the function test message has been sent, and onLoaded follows
        // at once without waiting for the call.
        serviceLocator.dataRepository.startTestCall(applicationContext)
        processCallback.onLoaded()
    }
}
