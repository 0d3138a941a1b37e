/*
 * Collects an alias for a new guest account under the main account named by the "accountSID"
 * extra, validates it and sends an update request through the account repository. onCreate must
 * load mainAccount before initViews, because the header text uses its license plate. A click on
 * the proceed button checks the alias, locks the input and sends the request. The repository
 * answers through AccountCallback: onError shows a dialog and unlocks the input, while onSuccess
 * passes plate, alias, guest ID and activation code to CreateGuestAccountResultActivity and closes
 * this screen.
 */
package de.weltalor.umd.layer.app.ui.guests.registration

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import de.weltalor.umd.R
import de.weltalor.umd.framework.common.format.InputFormatRules
import de.weltalor.umd.account.guest.AccountCallback
import de.weltalor.umd.framework.core.service.ServiceLocator
import de.weltalor.umd.core.ServiceLocator as DataServiceLocator
import de.weltalor.umd.layer.app.ui.AbstractActivity
import de.weltalor.umd.layer.app.ui.validation.TextFieldValidator
import de.weltalor.umd.layer.model.database.account.Account
import de.weltalor.umd.util.Logger

class CreateGuestAccountActivity : AbstractActivity(), View.OnClickListener, AccountCallback {


    /**
     * Set in onCreate from the SID extra; initViews and onSuccess read its license plate, and
     * onClick sends its sid.
     */
    private lateinit var mainAccount: Account

    private lateinit var guestAliasEditText: EditText
    private lateinit var guestAliasEditTextValidator: TextFieldValidator
    /**
     * Read from the field on every access, so onSuccess reports the current text; the field stays
     * disabled while a request runs, so this matches what was sent.
     */
    private val guestAlias: String
        get() = guestAliasEditText.text.toString()
    /**
     * Runs the validator on the current text at each access.
     */
    private val isGuestAliasValid: Boolean
        get() = guestAliasEditTextValidator.validate(guestAlias)

    private lateinit var proceedButton: Button


    private fun initViews() {
        proceedButton = findViewById(R.id.register_guest_user)
        proceedButton.setOnClickListener(this)

        val mandatory = getString(R.string.missing_data)
        val invalid = getString(R.string.invalid_format)

        val guestAliasEditTextInputLayout = findViewById<TextInputLayout>(R.id.guestUserAliasTextInputLayout)
        // The validator gets the input layout, one message for a missing value, one for a bad
        // format, and the guest alias pattern from InputFormatRules.
        guestAliasEditTextValidator = TextFieldValidator(guestAliasEditTextInputLayout, mandatory, invalid, InputFormatRules.getGuestAliasRegex())
        guestAliasEditText = findViewById(R.id.guest_user_alias)

        val content = getString(R.string.guest_user_registration_header)
        val contentTextView = findViewById<TextView>(R.id.guestAccountHeader)
        // The header resource is a format template, and the main account's license plate fills its
        // placeholder.
        contentTextView.text = String.format(content, mainAccount.licensePlate)
    }


    // Locks the input and shows the progress indicator while a request is running
    private fun setInputEnabled(isEnabled: Boolean) {
        proceedButton.isEnabled = isEnabled
        guestAliasEditText.isEnabled = isEnabled
        // The progress indicator shows exactly while the controls are disabled, so the two states
        // always match.
        progressBar.visibility = if (isEnabled) View.INVISIBLE else View.VISIBLE
    }

    override fun onError(errorMessage: String) {
        Logger.error("CreateGuestAccountActivity", "ERROR: " + errorMessage)
        ServiceLocator.instance.dialogProvider.showInfoDialog(this, errorMessage)
        // Unlocks the form so the user can change the alias and try again.
        setInputEnabled(true)
    }

    override fun onClick(view: View?) {
        when {
            // The alias check is part of the branch condition, so an invalid alias or a click on
            // any other view sends nothing.
            view != null && view.id == R.id.register_guest_user && isGuestAliasValid -> {
                // Locking first stops repeated taps from sending duplicate requests while one is
                // pending.
                setInputEnabled(false)
                ServiceLocator.instance.accountRepository.requestAccountUpdate(applicationContext, mainAccount.sid, guestAlias, this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_guest_account_activity)
        setupToolbar(true)

        // A missing extra gives -1, which goes to findAccountBySid unchanged.
        val mainAccountSID = intent.getLongExtra("accountSID", -1L)
        mainAccount = DataServiceLocator.data.accountDao.findAccountBySid(mainAccountSID)

        // Must run after setContentView and after mainAccount is assigned.
        initViews()
    }

    override fun onSuccess(guestAccountID: String, guestAccountActivationCode: String) {
        val intent = Intent(this, CreateGuestAccountResultActivity::class.java)
        intent.putExtra("licensePlate", mainAccount.licensePlate)
        intent.putExtra("guestAccountAlias", guestAlias)
        intent.putExtra("guestAccountID", guestAccountID)
        intent.putExtra("guestAccountActivationCode", guestAccountActivationCode)
        startActivity(intent)
        // Finishing removes the form, so Back from the result screen does not return to it.
        finish()
    }
}
