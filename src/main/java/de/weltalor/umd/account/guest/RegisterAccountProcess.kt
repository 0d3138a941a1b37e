/*
 * Registers this smartphone for an account as a chain of asynchronous steps: fetch a push
 * reference, register with the backend, optionally sync guest accounts, then report to
 * processCallback. Each success callback clears its own flag and calls continueRegistration, which
 * runs the first step still open. The flags therefore fix the order, and no step starts before the
 * previous one has answered. Registration saves the account locally and makes it the active one.
 * The guest sync mirrors the server's guest list into the local database.
 */
package de.weltalor.umd.account.guest

import android.content.Context
import de.weltalor.umd.R
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.core.service.backend.network.callback.GuestSyncCallback
import de.weltalor.umd.core.service.backend.network.callback.RegisterSmartphoneCallback
import de.weltalor.umd.os.BluetoothFactory
import de.weltalor.umd.support.response.GuestAccount
import de.weltalor.umd.support.response.GuestAccountListResponse
import de.weltalor.umd.support.response.SecurityTokenResponse
import de.weltalor.umd.support.sensor.dao.AccountStateChange
import de.weltalor.umd.layer.model.database.account.Account
import de.weltalor.umd.layer.model.database.account.AccountState
import de.weltalor.umd.layer.model.database.account.AccountType
import de.weltalor.umd.layer.model.network.request.BaseRequest
import de.weltalor.umd.layer.model.network.request.RegisterSmartphoneRequest
import de.weltalor.umd.layer.model.network.request.RetrieveGuestAccountsRequest
import de.weltalor.umd.layer.model.network.response.error.RequestErrorMessages
import de.weltalor.umd.layer.model.sharedPreferences.MobileNumberValidationState
import de.weltalor.umd.layer.services.os.push.PushListener
import de.weltalor.umd.util.Logger

class RegisterAccountProcess(
    private val applicationContext: Context,
    private val accountID: String,
    private val activationCode: String,
    private val mobileNumber: String,
    private val processCallback: AccountUpdateCallback
) : RegisterSmartphoneCallback, GuestSyncCallback, PushListener {

    /**
     * Open steps, cleared in order by the callbacks below. onError sets them all back, so
     * the next run starts again from the push reference.
     */
    private var needsPushReference = true
    private var needsRegistration = true
    /**
     * Set only from the registration response, so the guest sync can run only after registration
     * has succeeded.
     */
    private var guestSyncPending = false
    /**
     * True when the server returned no license plate or a blank one; it is the only argument
     * passed to onUpdated.
     */
    private var licensePlateMissing = false

    /**
     * Keeps, in order and with any duplicates, the accounts of guestAccountA whose accountId
     * appears nowhere in guestAccountB; ids [a, b] against [b, c] give [a]. Every pair is
     * compared, so the cost grows with the product of both sizes.
     */
    private fun accountsNotIn(guestAccountA: List<Account>, guestAccountB: List<Account>): List<Account> {
        val result = ArrayList<Account>()

        for (account1 in guestAccountA) {
            var exists = false

            for (account2 in guestAccountB) {
                if (account1.accountId == account2.accountId) {
                    exists = true
                    break
                }
            }
            if (!exists) {
                result.add(account1)
            }
        }
        return result
    }

    /**
     * Builds unsaved Account objects, with 0 as the first argument, one for each server entry.
     * Each takes the main account's sid, license plate and validFrom, and is typed CREATED_GUEST
     * and ACTIVE; a null guest id becomes an empty string.
     */
    private fun createGuestAccounts(guestAccounts: Array<GuestAccount>, mainAccount: Account): List<Account> {
        val result = ArrayList<Account>()

        for (guestAccount in guestAccounts) {
            val account = Account(0, mainAccount.sid, guestAccount.guestAccountId.orEmpty(), AccountType.CREATED_GUEST,
                    mainAccount.licensePlate, guestAccount.guestAccountAlias, mainAccount.validFrom, AccountState.ACTIVE)
            result.add(account)
        }
        return result
    }

    // Runs the next open step: push reference, smartphone registration, guest account sync, then reports back.
    private fun continueRegistration() {
        if (needsPushReference) {
            BluetoothFactory.pushService().fetchPushReference(applicationContext, this)
        } else if (needsRegistration) {
            // A device id is generated only when none is stored, so later runs reuse the stored
            // value.
            if (ServiceLocator.data.getAppDeviceId().isEmpty()) {
                val generatedAppDeviceId = ServiceLocator.storageService.getDeviceToken(applicationContext)
                ServiceLocator.data.appDeviceID = generatedAppDeviceId
            }
            registerSmartphone(applicationContext, accountID, activationCode, mobileNumber, this)
        } else if (guestSyncPending) {
            val accountId = ServiceLocator.data.accountId
            val securityToken = ServiceLocator.data.securityToken
            val request = RetrieveGuestAccountsRequest(accountId, securityToken)
            ServiceLocator.network.retrieveGuestAccounts(request, applicationContext, this)
        } else {
            // Reached once no flag is set, that is after registration and, when it was needed, the
            // guest sync.
            processCallback.onUpdated(licensePlateMissing)
        }
    }

    private fun registerSmartphone(context: Context, accountID: String, activationCode: String, mobileNumber: String,
                                   callback: RegisterSmartphoneCallback) {
        val request = RegisterSmartphoneRequest(accountID, activationCode, mobileNumber = mobileNumber)
        ServiceLocator.network.registerSmartphone(request, context, callback)
    }

    private fun saveAccount(accountId: String, accountAlias: String?, validFromTimestamp: Long,
                            carID: String?, isGuestAccount: Boolean, securityToken: String?,
                            activationCode: String) {
        // A validFrom later than now, such as one hour ahead, gives NOT_VALID_YET; a present or
        // past time gives IN_REGISTRATION.
        val state = if (validFromTimestamp > System.currentTimeMillis()) AccountState.NOT_VALID_YET else AccountState.IN_REGISTRATION
        val licensePlate = Account.formatLicensePlate(carID)

        var account: Account
        // An account that is already stored keeps its type, plate and alias and takes only the new
        // state; the response's plate and alias are used only for a new record.
        if (ServiceLocator.data.accountDao.existsByAccountId(accountId)) {
            account = ServiceLocator.data.accountDao.findAccountByAccountId(accountId)
            account.state = state
        } else {
            account = Account(
                    accountId = accountId,
                    type = if (isGuestAccount) AccountType.GUEST else AccountType.MAIN_USER,
                    licensePlate = licensePlate,
                    alias = accountAlias,
                    validFrom = validFromTimestamp,
                    state = state
            )
        }
        // Both the found record and a new one go through insertAccount. The returned row id
        // becomes the account's sid, the key of the saved credentials and the active account SID,
        // and a missing security token is saved as an empty string.
        val newRowId = ServiceLocator.data.accountDao.insertAccount(account)
        account.sid = newRowId

        ServiceLocator.data.saveAccount(account.sid, account.accountId,
                securityToken.orEmpty(), activationCode, 0)

        ServiceLocator.data.activeAccountSID = newRowId
        Logger.verbose("RegisterAccountProcess", "Successfully registered account in app: $account")
    }

    /**
     * accountSid is the main account's sid and accountId is the guest's id. The guest is always
     * set to DEACTIVATED. When the main account is locked, an event log entry pairs the guest's
     * sid with the main account's sensor. The guest's sensor rows are deleted only when the guest
     * account is locked as well.
     */
    private fun deactivateAccount(accountSid: Long, accountId: String) {
        val accountDao = ServiceLocator.data.accountDao

        val account = accountDao.findAccountByAccountId(accountId)
        account.state = AccountState.DEACTIVATED
        accountDao.updateAccount(account)

        val serviceLocator = de.weltalor.umd.framework.core.service.ServiceLocator.instance
        if (serviceLocator.accountRepository.isAccountLocked(accountSid)) {
            val sensor = ServiceLocator.data.sensorDao.findByAccountSid(accountSid)
            val change = AccountStateChange(account.sid, sensor.sid)
            ServiceLocator.data.eventLog.insert(change)

            if (serviceLocator.accountRepository.isAccountLocked(account.sid)) {
                ServiceLocator.data.sensorDao.deleteByAccountSid(account.sid)
            }
        }
    }

    // Inserts guest accounts new on the server and deactivates local ones the server no longer lists.
    private fun syncGuestAccounts(request: RetrieveGuestAccountsRequest, response: GuestAccountListResponse) {
        // request.accountID is the id continueRegistration read from ServiceLocator.data, so this
        // finds the main account just saved; a null guest list counts as empty.
        val mainAccount = ServiceLocator.data.accountDao.findAccountByAccountId(request.accountID)
        val accounts = createGuestAccounts(response.guestAccountList ?: emptyArray(), mainAccount)

        val serviceLocator = de.weltalor.umd.framework.core.service.ServiceLocator.instance
        val oldGuestAccounts = serviceLocator.accountRepository.findGuestAccountsByMainSid(mainAccount.sid)

        if (!accounts.isEmpty() || !oldGuestAccounts.isEmpty()) {
            // Matching is by accountId. With g1 and g2 on the server and g2 and g3 stored locally,
            // g1 is inserted, g3 is deactivated and g2 is left untouched.
            val accountsToInsert = accountsNotIn(accounts, oldGuestAccounts)
            val accountsToDeactivate = accountsNotIn(oldGuestAccounts, accounts)

            if (!accountsToInsert.isEmpty()) {
                ServiceLocator.data.accountDao.insertAccounts(accountsToInsert)
            }
            if (!accountsToDeactivate.isEmpty()) {
                for (guestAccount in accountsToDeactivate) {
                    deactivateAccount(mainAccount.sid, guestAccount.accountId)
                }
            }
        }
    }

    override fun onMessageReceived(pushReference: String) {
        // A blank push reference ends the process with a generic error. No flag changes, so
        // start() asks for a push reference again.
        if (pushReference.isBlank()) {
            val errorMessage = applicationContext.getString(R.string.account_mobile_number_registration_unknownerror)
            processCallback.onUpdateFailed(errorMessage)
        } else {
            ServiceLocator.data.pushRegistrationID = pushReference

            // The current app version name is saved as the version the push reference was
            // registered with.
            val deviceRegistrationID = ServiceLocator.data.appVersionName
            ServiceLocator.data.setPushRegistrationAppVersion(deviceRegistrationID)

            // Only a non-blank reference clears this flag and moves on to the smartphone
            // registration.
            needsPushReference = false
            continueRegistration()
        }
    }

    override fun onError(request: BaseRequest, errorResponse: RequestErrorMessages) {
        // Resetting every flag makes the next start() repeat all steps from the push reference on.
        needsPushReference = true
        needsRegistration = true
        guestSyncPending = false
        licensePlateMissing = false

        val errorMessage = errorResponse.getMessage(applicationContext)
        processCallback.onUpdateFailed(errorMessage)
    }

    override fun onSmartphoneRegistered(request: RegisterSmartphoneRequest, response: SecurityTokenResponse) {
        // Saves the registered number and the SIM's network id, and resets the number's validation
        // state to NOT_VERIFIED.
        ServiceLocator.data.registeredMobileNumber = this.mobileNumber
        ServiceLocator.data.simID = ServiceLocator.storageService.getNetworkId(applicationContext)
        ServiceLocator.data.mobileNumberValidationState = MobileNumberValidationState.NOT_VERIFIED

        saveAccount(accountID, null, response.validFromTimestamp, response.licensePlateNumber,
                response.isGuestAccount, response.securityToken, activationCode)

        // A non-initial registration whose validFrom was yesterday runs the guest sync. An initial
        // registration, or one valid only from tomorrow, goes straight to onUpdated.
        guestSyncPending = !response.isInitialRegistration && response.validFromTimestamp < System.currentTimeMillis()
        licensePlateMissing = response.licensePlateNumber.isNullOrBlank()

        needsRegistration = false
        continueRegistration()
    }

    /**
     * Flags clear only in callbacks, so calling start while a step is still waiting sends that
     * step's request a second time.
     */
    fun start() {
        continueRegistration()
    }

    override fun onGuestAccountsRetrieved(request: RetrieveGuestAccountsRequest, response: GuestAccountListResponse) {
        syncGuestAccounts(request, response)

        // The earlier flags are already cleared here, so the following continueRegistration
        // reports onUpdated.
        guestSyncPending = false
        continueRegistration()
    }
}
