package de.weltalor.umd.account.guest

import android.content.Context
import de.weltalor.umd.R
import de.weltalor.umd.layer.model.database.account.Account
import de.weltalor.umd.layer.model.database.account.AccountState
import de.weltalor.umd.layer.model.database.account.AccountType
import de.weltalor.umd.layer.model.network.request.BaseRequest
import de.weltalor.umd.layer.model.network.request.CreateGuestAccountRequest
import de.weltalor.umd.layer.model.network.response.error.RequestErrorMessages
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.core.service.backend.network.callback.CreateGuestAccountCallback
import de.weltalor.umd.support.response.GuestAccountResponse

/**
 * The server outcome reaches processCallback through onError or onGuestAccountCreated.
 */
class GuestAccountRegistration(
    private val applicationContext: Context,
    private val accountId: Long,
    private val guestAccountAlias: String,
    private val processCallback: AccountCallback
) : CreateGuestAccountCallback {

    // Reuses an inactive guest account with the same alias, otherwise creates a new one
    private fun saveGuestAccount(newGuestAccountId: String, guestAlias: String, accountSid: Long) {
        val dataContainer = ServiceLocator.data
        val currentAccount = dataContainer.accountDao.findAccountBySid(accountSid)
        val guestAccount: Account

        // The reused record takes the new server ID and the current account's license plate and
        // validity start, and becomes ACTIVE. It keeps its existing sid.
        if (dataContainer.accountDao.existsInactiveAlias(guestAlias)) {
            guestAccount = dataContainer.accountDao.findAccountByAlias(guestAlias)
            guestAccount.accountId = newGuestAccountId
            guestAccount.licensePlate = currentAccount.licensePlate
            guestAccount.validFrom = currentAccount.validFrom
            guestAccount.state = AccountState.ACTIVE
        } else {
            // New records belong to currentAccount.sid and carry its license plate and validity
            // start; the guest activation code from the response is not stored.
            guestAccount = Account(
                    0, currentAccount.sid, newGuestAccountId, AccountType.CREATED_GUEST,
                    currentAccount.licensePlate, guestAlias, currentAccount.validFrom, AccountState.ACTIVE
            )
        }
        dataContainer.accountDao.insertAccount(guestAccount)
    }


    fun register() {
        val dataContainer = ServiceLocator.data
        // An alias that is already active fails locally without a network call.
        if (dataContainer.accountDao.existsActiveAlias(guestAccountAlias)) {
            val errorMessage = applicationContext.getString(R.string.guest_user_registration_already_exists)
            processCallback.onError(errorMessage)
        } else {
            val clientAccountId = dataContainer.getServerAccountID(accountId)
            val securityToken = dataContainer.getSecurityToken(accountId)
            val request = CreateGuestAccountRequest(clientAccountId, securityToken, guestAccountAlias)
            ServiceLocator.network.createGuestAccount(request, applicationContext, this)
        }
    }

    override fun onError(request: BaseRequest, errorResponse: RequestErrorMessages) {
        val errorMessage = errorResponse.getMessage(applicationContext)
        processCallback.onError(errorMessage)
    }

    override fun onGuestAccountCreated(request: CreateGuestAccountRequest, response: GuestAccountResponse) {
        // The guest is saved before success is reported, so it already exists locally. Its
        // activation code is passed to the callback but not stored here.
        saveGuestAccount(response.guestAccountId.orEmpty(), guestAccountAlias, accountId)
        processCallback.onSuccess(response.guestAccountId, response.guestAccountActivationCode)
    }
}
