package de.weltalor.umd.f.b.a.account

import android.content.Context
import de.weltalor.umd.framework.core.business.ServiceLocator
import de.weltalor.umd.framework.core.business.network.callback.AccountCallback
import de.weltalor.umd.layer.model.database.account.Account
import de.weltalor.umd.layer.model.network.request.GetPushMessagesRequest

class AccountRequestSender : AccountRequester {

    override fun sendAccountRequest(account: Account, context: Context, callback: AccountCallback) {
        val serviceLocator = ServiceLocator
        // A new auth token is made from the account credential on every request.
        val token = serviceLocator.getData().createAuthToken(account.getCredential())
        val request = GetPushMessagesRequest(account.getAccountId(), token)
        // The result arrives through the callback, not as a return value.
        serviceLocator.getNetwork().sendRequest(request, context, callback)
    }
}
