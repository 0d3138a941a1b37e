/*
 * Implements AccountRepository as a thin layer over the local data container and the guest-account
 * process classes. Queries read through ServiceLocator.data: the current account is resolved from
 * activeAccountSID, listings filter accountDao by AccountType, and an account counts as locked
 * when sensorDao holds a row for its sid. Each server-bound operation builds a fresh process
 * object with the caller's callback and starts it at once, so results reach the caller through
 * that callback rather than as a return value. The class keeps no state of its own and re-reads
 * ServiceLocator.data on every call.
 */
package de.weltalor.umd.account.manager

import android.content.Context
import de.weltalor.umd.layer.model.database.account.Account
import de.weltalor.umd.layer.model.database.account.AccountState
import de.weltalor.umd.layer.model.database.account.AccountType
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.account.guest.AccountActivateCallback
import de.weltalor.umd.account.guest.AccountCallback
import de.weltalor.umd.account.guest.AccountDeactivation
import de.weltalor.umd.account.guest.AccountDeleteCallback
import de.weltalor.umd.account.guest.AccountLoadCallback
import de.weltalor.umd.account.guest.AccountUpdateCallback
import de.weltalor.umd.account.guest.GuestAccountRegistration
import de.weltalor.umd.account.guest.LicensePlateVerificationProcess
import de.weltalor.umd.account.guest.RegisterAccountProcess
import de.weltalor.umd.account.guest.TestCallProcess
import de.weltalor.umd.account.switcher.ActiveAccountSwitcher
import de.weltalor.umd.framework.core.service.account.AccountRepository

class AccountManager : AccountRepository {
    override fun getAccount(): Account {
            // The stored active sid is read on each call, so the result follows any switch made by
            // ActiveAccountSwitcher.
            val accountId = ServiceLocator.data.activeAccountSID
            return ServiceLocator.data.accountDao.findAccountBySid(accountId)
        }
    /**
     * Matches on type only; guests created through GuestAccountRegistration are stored as
     * CREATED_GUEST and so are not returned here.
     */
    override fun findGuestAccounts(): List<Account> =
        ServiceLocator.data.accountDao.getAccountsByType(AccountType.GUEST)
    override fun findMainAccounts(): List<Account> =
        ServiceLocator.data.accountDao.getAccountsByType(AccountType.MAIN_USER)

    /**
     * Returns true only when accountId differed from the stored active sid and a switch was made;
     * calling again with the same id returns false and reports no events.
     */
    override fun isAccountActive(applicationContext: Context, accountId: Long): Boolean {
        val switcher = ActiveAccountSwitcher(applicationContext, accountId)
        return switcher.switchIfChanged()
    }

    /**
     * This is a read-modify-write of the whole record, and no state event is reported, unlike the
     * success path of AccountDeactivation.
     */
    override fun setAccountState(accountSid: Long, state: AccountState) {
        val dataContainer = ServiceLocator.data
        val account = dataContainer.accountDao.findAccountBySid(accountSid)
        account.state = state
        dataContainer.accountDao.updateAccount(account)
    }

    /**
     * Returns only CREATED_GUEST records whose main sid equals accountSid, which is the link
     * GuestAccountRegistration sets when it creates a new record.
     */
    override fun findGuestAccountsByMainSid(accountSid: Long): List<Account> {
        return ServiceLocator.data
            .accountDao
            .getAccountsByMainSidAndType(
                accountSid,
                AccountType.CREATED_GUEST
            )
    }

    /**
     * Locked simply means that at least one sensor row exists for the sid.
     */
    override fun isAccountLocked(accountSid: Long): Boolean {
        val dataContainer = ServiceLocator.data
        return dataContainer.sensorDao.existsByAccountSid(accountSid)
    }

    override fun requestAccountUpdate(
        applicationContext: Context,
        accountId: Long,
        guestAccountAlias: String,
        processCallback: AccountCallback
    ) {
        // If an active account already has this alias, registration is refused locally without any
        // request, and the error reaches processCallback before register returns.
        val registrar = GuestAccountRegistration(applicationContext, accountId, guestAccountAlias, processCallback)
        registrar.register()
    }

    override fun activateAccount(
        applicationContext: Context,
        accountId: Long,
        guestAccount: Account,
        processCallback: AccountActivateCallback
    ) {
        // On success the guest record becomes DEACTIVATED and processCallback.onActivated is
        // called; on a server error, onActivationFailed is called instead.
        AccountDeactivation(applicationContext, accountId, guestAccount, processCallback).start()
    }

    override fun registerLicensePlate(
        applicationContext: Context,
        licensePlatePart1: String,
        licensePlatePart2: String,
        licensePlatePart3: String,
        processCallback: AccountDeleteCallback
    ) {
        // The plate is verified against whichever account is active at the time of the call.
        val mainAccount = getAccount()
        LicensePlateVerificationProcess(
            applicationContext, mainAccount, licensePlatePart1, licensePlatePart2,
            licensePlatePart3, processCallback
        ).start()
    }

    override fun updateAccount(
        applicationContext: Context, accountID: String, activationCode: String,
        mobileNumber: String, processCallback: AccountUpdateCallback
    ) {
        RegisterAccountProcess(applicationContext, accountID, activationCode, mobileNumber, processCallback).start()
    }

    /**
     * Uses the stored user account ID and activation code (needed to register a changed number)
     * rather than the account chosen by the active-account switcher.
     */
    override fun loadAccount(applicationContext: Context, newMobileNumber: String, processCallback: AccountLoadCallback) {
        val dataContainer = ServiceLocator.data
        val accountId = dataContainer.activeServerAccountID
        val activationCode = dataContainer.activationCode
        val testCallProcess = TestCallProcess(
            applicationContext, accountId, activationCode,
            newMobileNumber, processCallback
        )
        testCallProcess.startTestCall()
    }
}
