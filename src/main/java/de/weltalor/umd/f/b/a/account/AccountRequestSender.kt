/*
 * Builds a push-message request from the account's ID and a security token looked up by the
 * account's sid, then passes it with the context and callback to the network service, which
 * reports the outcome through that callback.
 */
package de.weltalor.umd.f.b.a.account

import android.content.Context
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.core.service.backend.network.callback.AccountCallback
import de.weltalor.umd.layer.model.database.account.Account
import de.weltalor.umd.layer.model.network.request.GetPushMessagesRequest

class AccountRequestSender : AccountRequester {

    override fun fetchPushMessages(account: Account, context: Context, callback: AccountCallback) {
        val serviceLocator = ServiceLocator
        val token = serviceLocator.data.getSecurityToken(account.sid)
        val request = GetPushMessagesRequest(account.accountId, token)
        serviceLocator.network.getPushMessages(request, context, callback)
    }
}
