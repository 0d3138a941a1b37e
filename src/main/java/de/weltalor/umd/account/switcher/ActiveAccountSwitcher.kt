/*
 * Makes a given account sid the active one and announces the change to the environment state
 * machine. switchIfChanged compares the sid with the stored activeAccountSID. Only on a difference
 * does it store the new sid and report two events together: whether the new account is active,
 * followed by USER_CHANGED.
 */
package de.weltalor.umd.account.switcher

import android.content.Context
import de.weltalor.umd.layer.model.database.account.AccountState
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.statehandler.EnvironmentStateEvent
import de.weltalor.umd.statehandler.EnvironmentStateMachine

class ActiveAccountSwitcher(
        private val applicationContext: Context,
        private val accountId: Long
) {

    fun switchIfChanged(): Boolean {
        var accountIsActive = false

        if (ServiceLocator.data.activeAccountSID != accountId) {
            // The new ID is stored before the events are reported, so anything reading
            // activeAccountSID meanwhile sees the switched account.
            ServiceLocator.data.activeAccountSID = accountId
            val account = ServiceLocator.data.accountDao.findAccountBySid(accountId)

            // Any state other than ACTIVE, for example DEACTIVATED, reports
            // CURRENT_USER_IS_INACTIVE.
            val stateEvent = if (account.state == AccountState.ACTIVE)
                EnvironmentStateEvent.CURRENT_USER_IS_ACTIVE
            else
                EnvironmentStateEvent.CURRENT_USER_IS_INACTIVE

            EnvironmentStateMachine.getInstance().reportEvents(
                    applicationContext, stateEvent, EnvironmentStateEvent.USER_CHANGED
            )
            accountIsActive = true
        }
        return accountIsActive
    }
}
