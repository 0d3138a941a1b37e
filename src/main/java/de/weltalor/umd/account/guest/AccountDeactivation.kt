/*
 * Asks the server to delete a guest account and, once it confirms, marks the matching local record
 * DEACTIVATED. start() sends a DeleteGuestAccountRequest, and the network layer answers through
 * onError or onGuestAccountDeleted on this same object. On success, these steps run in this order:
 * the local record is updated, the accessory is disconnected for types other than CREATED_GUEST,
 * the ACCOUNT_STATE_CHANGED_MESSAGE event is reported, and processCallback.onActivated is called.
 * On failure, only onActivationFailed is called, with the localized error message.
 */
package de.weltalor.umd.account.guest

import android.content.Context
import de.weltalor.umd.accessory.sensor.AccessoryCommunicationManager
import de.weltalor.umd.layer.model.database.account.Account
import de.weltalor.umd.layer.model.database.account.AccountState
import de.weltalor.umd.layer.model.database.account.AccountType
import de.weltalor.umd.layer.model.network.request.BaseRequest
import de.weltalor.umd.layer.model.network.request.DeleteGuestAccountRequest
import de.weltalor.umd.layer.model.network.response.error.RequestErrorMessages
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.core.service.backend.network.callback.DeleteGuestAccountCallback
import de.weltalor.umd.support.sensor.dao.AccountStateChange
import de.weltalor.umd.support.response.SimpleResponse
import de.weltalor.umd.statehandler.EnvironmentStateEvent
import de.weltalor.umd.statehandler.EnvironmentStateMachine

class AccountDeactivation(
    private val applicationContext: Context,
    private val accountId: Long,
    private val guestAccount: Account,
    private val processCallback: AccountActivateCallback
) : DeleteGuestAccountCallback {

    // Guest accounts stop here; other accounts also get their sensor state handed over
    private fun deactivateAccount(accountSid: Long, guestAccountId: String) {
        val dataContainer = ServiceLocator.data
        val accountDao = dataContainer.accountDao
        // The guest is looked up by its server-side accountId string, not its local sid, and the
        // changed state is written back with updateAccount rather than inserted.
        val deactivatedAccount = accountDao.findAccountByAccountId(guestAccountId)
        deactivatedAccount.state = AccountState.DEACTIVATED
        accountDao.updateAccount(deactivatedAccount)
        if (deactivatedAccount.type != AccountType.GUEST) {
            val sl = de.weltalor.umd.framework.core.service.ServiceLocator.instance
            // accountSid is the accountId this object was built with. Only when the repository
            // reports it as locked is its sensor looked up and an AccountStateChange logged that
            // pairs the deactivated account's sid with that sensor's sid.
            if (sl.accountRepository.isAccountLocked(accountSid)) {
                val sensor = dataContainer.sensorDao.findByAccountSid(accountSid)
                val accountStateChange = AccountStateChange(deactivatedAccount.sid, sensor.sid)
                dataContainer.eventLog.insert(accountStateChange)
                // A second check, this time on the deactivated account's own sid, decides whether
                // sensor rows stored under that sid are deleted.
                if (sl.accountRepository.isAccountLocked(deactivatedAccount.sid)) {
                    dataContainer.sensorDao.deleteByAccountSid(deactivatedAccount.sid)
                }
            }
        }
    }

    private fun requestDeactivation() {
        val dataContainer = ServiceLocator.data
        // The server account ID and the token both come from the account identified by accountId,
        // not from the guest; the request names the guest only by its accountId string.
        val currentClientAccountId = dataContainer.getServerAccountID(accountId)
        val securityToken = dataContainer.getSecurityToken(accountId)
        val request = DeleteGuestAccountRequest(currentClientAccountId, securityToken, guestAccount.accountId)
        // Passing this registers the instance as the callback, so the result arrives in onError or
        // onGuestAccountDeleted.
        ServiceLocator.network.deleteGuestAccount(request, applicationContext, this)
    }

    fun start() {
        requestDeactivation()
    }

    override fun onError(request: BaseRequest, errorResponse: RequestErrorMessages) {
        val errorMessage = errorResponse.getMessage(applicationContext)
        // The error path changes no local data and reports no state event.
        processCallback.onActivationFailed(errorMessage)
    }

    override fun onGuestAccountDeleted(request: DeleteGuestAccountRequest, response: SimpleResponse) {
        deactivateAccount(accountId, guestAccount.accountId)
        // CREATED_GUEST accounts skip the accessory disconnect; every other type, including GUEST,
        // triggers it.
        if (guestAccount.type !== AccountType.CREATED_GUEST) {
            AccessoryCommunicationManager.getInstance().onDisconnected()
        }
        // The database is updated before this event and the callback, so anything they trigger
        // already reads the account as DEACTIVATED.
        EnvironmentStateMachine.getInstance().reportEvent(
            applicationContext,
            EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE
        )
        processCallback.onActivated()
    }
}
