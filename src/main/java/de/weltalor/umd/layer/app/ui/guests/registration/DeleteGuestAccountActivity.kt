/*
 * Confirms and carries out the removal of a guest account. onCreate reads the SID and guest
 * account ID extras, loads the guest Account from the DAO and then calls showDeletionDetails. That
 * method picks the question and information texts by whether the account type is CREATED_GUEST or
 * any other type. The delete button locks itself and passes the SID and the guest account to the
 * repository's activateAccount. Results come back through AccountActivateCallback: onActivated
 * leads up to the parent screen, and onActivationFailed shows the error and unlocks the button.
 */
package de.weltalor.umd.layer.app.ui.guests.registration

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.app.NavUtils
import de.weltalor.umd.R
import de.weltalor.umd.account.guest.AccountActivateCallback
import de.weltalor.umd.framework.core.service.ServiceLocator
import de.weltalor.umd.core.ServiceLocator as DataServiceLocator
import de.weltalor.umd.layer.app.ui.AbstractActivity
import de.weltalor.umd.layer.model.database.account.Account
import de.weltalor.umd.layer.model.database.account.AccountType
import de.weltalor.umd.util.Logger

class DeleteGuestAccountActivity : AbstractActivity(), View.OnClickListener, AccountActivateCallback {


    private lateinit var guestAccount: Account
    /**
     * Holds the "accountSID" extra, or -1 if it is missing; it is 0 only until onCreate assigns
     * it.
     */
    private var accountSid: Long = 0

    private lateinit var deleteGuestAccountButton: Button

    private fun showDeletionDetails() {
        deleteGuestAccountButton = findViewById(R.id.delete_guest_account)
        deleteGuestAccountButton.setOnClickListener(this)

        val guestUserDeletionQuestionTextView = findViewById<TextView>(R.id.guest_user_deletion_question)
        // A CREATED_GUEST account gets a question naming both alias and plate; any other type gets
        // wording that uses only the plate.
        val question = if (guestAccount.type == AccountType.CREATED_GUEST) {
            String.format(resources.getString(R.string.guest_user_deletion_question), guestAccount.alias, guestAccount.licensePlate)
        } else {
            String.format(resources.getString(R.string.guest_user_i_am_guest_user_deletion_question), guestAccount.licensePlate)
        }
        guestUserDeletionQuestionTextView.text = question

        // The same type check picks the information text; both variants are formatted with only
        // the license plate.
        val res = if (guestAccount.type == AccountType.CREATED_GUEST) {
            R.string.guest_user_deletion_information
        } else {
            R.string.guest_user_i_am_guest_user_deletion_information
        }

        val guestUserDeletionInformationTextView = findViewById<TextView>(R.id.guest_user_deletion_information)
        guestUserDeletionInformationTextView.text = String.format(getString(res), guestAccount.licensePlate)
    }


    // Locks the button and shows the progress indicator while a request is running
    private fun setDeleteEnabled(isEnabled: Boolean) {
        // The progress indicator shows exactly while the button is disabled.
        deleteGuestAccountButton.isEnabled = isEnabled
        progressBar.visibility = if (isEnabled) View.INVISIBLE else View.VISIBLE
    }

    override fun onActivated() {
        // Runs once the repository reports success and leaves for the parent screen.
        NavUtils.navigateUpFromSameTask(this)
    }

    override fun onActivationFailed(errorMessage: String) {
        Logger.error("CreateGuestAccountActivity", "ERROR: " + errorMessage)
        ServiceLocator.instance.dialogProvider.showInfoDialog(this, errorMessage)
        // Re-enables the button so the user can retry.
        setDeleteEnabled(true)
    }

    override fun onClick(view: View?) {
        when {
            view != null && view.id == R.id.delete_guest_account -> {
                // Disabling first stops repeated taps from sending repeated requests.
                setDeleteEnabled(false)
                ServiceLocator.instance.accountRepository.activateAccount(this, accountSid, guestAccount, this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.delete_guest_account_activity)
        setupToolbar(true)

        accountSid = intent.getLongExtra("accountSID", -1L)
        val guestAccountID = intent.getStringExtra("guestAccountID")
        val accountDao = DataServiceLocator.data.accountDao
        // Looks the account up by its string ID rather than by SID; guestAccount must be set
        // before showDeletionDetails reads its type, alias and plate.
        guestAccount = accountDao.findAccountByAccountId(guestAccountID)
        showDeletionDetails()
    }

    override fun onStop() {
        super.onStop()
        DataServiceLocator.network
    }

}
