/*
 * Sends a three-part license plate for the active account to the backend, and stores it locally
 * only after the server accepts it. start() sends the request with this object as callback.
 * onLicensePlateSent saves the account, sets the activation state to FUNCTION_TEST and calls
 * onDeleted. onError hands the localized message to onDeleteFailed and leaves the account
 * unchanged.
 */
package de.weltalor.umd.account.guest

import android.content.Context
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.core.service.backend.network.callback.LicensePlateCallback
import de.weltalor.umd.support.response.VoidResponse
import de.weltalor.umd.layer.model.database.account.Account
import de.weltalor.umd.layer.model.network.request.BaseRequest
import de.weltalor.umd.layer.model.network.request.SendCarLicensePlateRequest
import de.weltalor.umd.layer.model.network.response.error.RequestErrorMessages
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState

class LicensePlateVerificationProcess(private val applicationContext: Context, private val activeAccount: Account,
                                      private val licensePlatePart1: String, private val licensePlatePart2: String,
                                      private val licensePlatePart3: String, private val processCallback: AccountDeleteCallback)
    : LicensePlateCallback {

    private fun sendLicensePlate() {
        // The account id and security token come from ServiceLocator.data, not from activeAccount,
        // so both must already be stored there.
        val request = SendCarLicensePlateRequest(ServiceLocator.data.accountId,
                ServiceLocator.data.securityToken, licensePlatePart1, licensePlatePart2, licensePlatePart3)
        ServiceLocator.network.sendCarLicensePlate(request, applicationContext, this)
    }

    private fun saveLicensePlate() {
        // Only the first part is followed by a hyphen: "AB", "CD" and "123" become "AB-CD123".
        val licensePlateNumber = licensePlatePart1 + "-" + licensePlatePart2 + licensePlatePart3

        activeAccount.licensePlate = licensePlateNumber
        ServiceLocator.data.accountDao.updateAccount(activeAccount)
    }

    fun start() {
        sendLicensePlate()
    }

    override fun onError(request: BaseRequest, errorResponse: RequestErrorMessages) {
        val errorMessage = errorResponse.getMessage(applicationContext)
        processCallback.onDeleteFailed(errorMessage)
    }

    override fun onLicensePlateSent(request: SendCarLicensePlateRequest, response: VoidResponse) {
        saveLicensePlate()

        ServiceLocator.data.saveActivationState(ActivationState.FUNCTION_TEST)
        processCallback.onDeleted()
    }
}
