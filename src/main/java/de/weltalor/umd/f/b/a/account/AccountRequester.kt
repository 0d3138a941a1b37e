package de.weltalor.umd.f.b.a.account

import android.content.Context
import de.weltalor.umd.core.service.backend.network.callback.AccountCallback
import de.weltalor.umd.layer.model.database.account.Account

/**
 * Sends the requests made for one account (held by core.ServiceLocator.settingsService).
 */
interface AccountRequester {

    /**
     * Fetches the push messages of [account] from the backend; the result goes to [callback].
     */
    fun fetchPushMessages(account: Account, context: Context, callback: AccountCallback)
}
