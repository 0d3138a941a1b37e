/*
 * Collects an account ID, an activation code and a mobile number, normalises and validates them,
 * and submits them to the account repository. onCreate inflates the layout and initGUI binds the
 * views and validators, and onResumeHook pre-fills a blank mobile number from storage. A click on
 * the process button uppercases and prefixes the input, validates all three fields, and checks the
 * local database for an existing guest account. It then either shows a dialog or disables the form
 * and calls updateAccount with this activity as callback. onUpdated stores the next activation
 * step and navigates, and onUpdateFailed reports the error and re-enables the form.
 */
package de.weltalor.umd.layer.app.ui.registration.account

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import de.weltalor.umd.R
import de.weltalor.umd.data.db.UmdDbAdapter
import de.weltalor.umd.framework.common.format.InputFormatRules
import de.weltalor.umd.framework.core.service.ServiceLocator as AppServiceLocator
import de.weltalor.umd.account.guest.AccountUpdateCallback
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.layer.app.ui.AbstractActivity
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestStartActivity
import de.weltalor.umd.layer.app.ui.registration.licensePlate.RegisterLicensePlateActivity
import de.weltalor.umd.layer.app.ui.validation.TextFieldValidator
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState
import de.weltalor.umd.util.Logger

/**
 * Serves as the click listener for the form and as the callback for the asynchronous account
 * update, so the form stays disabled between submission and one of the callback methods.
 */
abstract class AbstractRegisterAccountActivity : AbstractActivity(), View.OnClickListener,
    AccountUpdateCallback {

    private lateinit var processDataButton: Button
    private lateinit var accountIDEditText: EditText
    private lateinit var accountIDEditTextValidator: TextFieldValidator
    private lateinit var activationCodeEditText: EditText
    private lateinit var activationCodeEditTextValidator: TextFieldValidator
    private lateinit var mobileNumberEditText: EditText
    private lateinit var mobileNumberEditTextValidator: TextFieldValidator
    /**
     * These getters read the fields on every access, so values read after
     * convertAllToUpperCaseLetters already reflect the rewritten text.
     */
    private val accountIDString: String
        get() = this.accountIDEditText.text.toString()

    private val activationCodeString: String
        get() = this.activationCodeEditText.text.toString()

    private val mobileNumberString: String
        get() = this.mobileNumberEditText.text.toString()

    private fun isAccountAlreadyRegistered(): Boolean {
        // Looks up a guest account with the same ID in the local database; the !! throws if
        // getInstance returns null.
        return UmdDbAdapter.getInstance(applicationContext)!!.accountAccess.hasGuestAccount(accountIDString)
    }

    /**
     * Rewrites the fields in place: the ID and code are uppercased, and a number not starting with
     * "+49" has whatever countryPrefixRegex matches replaced by "+49", staying unchanged if
     * nothing matches.
     */
    private fun convertAllToUpperCaseLetters() {
        var string = this.accountIDString
        this.setAccountID(string.uppercase())

        string = this.activationCodeString
        this.setActivationCode(string.uppercase())

        // The startsWith check leaves an already normalised number untouched, so repeated clicks
        // do not rewrite it again.
        if (!this.mobileNumberString.startsWith("+49")) {
            this.setMobileNumber(InputFormatRules.countryPrefixRegex().replace(this.mobileNumberString, "+49"))
        }
    }

    /**
     * Each setter replaces the whole field content, so validation and submission work on exactly
     * the text the user now sees.
     */
    private fun setActivationCode(activationCode: String) {
        this.activationCodeEditText.setText(Editable.Factory.getInstance().newEditable(activationCode))
    }

    private fun setAccountID(accountID: String) {
        this.accountIDEditText.setText(Editable.Factory.getInstance().newEditable(accountID))
    }

    private fun setMobileNumber(mobileNumber: String) {
        this.mobileNumberEditText.setText(Editable.Factory.getInstance().newEditable(mobileNumber) )
    }

    private fun validateInput(): Boolean {
        val isAccountIDStringValid = this.accountIDEditTextValidator.validate(this.accountIDString)
        val isActicationCodeValid = this.activationCodeEditTextValidator.validate(this.activationCodeString)
        val isMobileNumberValid = this.mobileNumberEditTextValidator.validate(this.mobileNumberString)
        // The non-short-circuiting and makes all three validators run, so every invalid field
        // shows its error at once; with && the later fields would be skipped after the first
        // failure.
        return isMobileNumberValid and (isAccountIDStringValid and isActicationCodeValid)
    }

    /**
     * Must run before any other member is used, because all views and validators are lateinit;
     * each validator gets its TextInputLayout, the shared empty and format messages, and a
     * field-specific regex.
     */
    private fun initGUI() {
        this.processDataButton = this.findViewById(R.id.process_registration_data)
        this.processDataButton.setOnClickListener(this)
        val emptyRequiredDataError = this.getString(R.string.missing_data)
        val invalidFormatError = this.getString(R.string.invalid_format)

        this.accountIDEditTextValidator = TextFieldValidator(this.findViewById(R.id.accountIDTextInputLayout),
            emptyRequiredDataError, invalidFormatError, InputFormatRules.accountIdRegex())
        this.accountIDEditText = this.findViewById(R.id.accountID)

        this.activationCodeEditTextValidator =TextFieldValidator(this.findViewById(R.id.activationCodeTextInputLayout),
            emptyRequiredDataError, invalidFormatError, InputFormatRules.activationCodeRegex())
        this.activationCodeEditText = this.findViewById(R.id.activationCode)

        this.mobileNumberEditTextValidator = TextFieldValidator(this.findViewById(R.id.mobileNumberTextInputLayout),
            emptyRequiredDataError, invalidFormatError, InputFormatRules.mobileNumberRegex())
        this.mobileNumberEditText = this.findViewById(R.id.mobileNumber)
    }

    private fun enableForm(enabled: Boolean) {
        this.processDataButton.isEnabled = enabled
        this.accountIDEditText.isEnabled = enabled
        this.activationCodeEditText.isEnabled = enabled
        this.mobileNumberEditText.isEnabled = enabled
        // progressBar comes from AbstractActivity and is shown exactly while the inputs are
        // disabled.
        this.progressBar.visibility = if (enabled) View.INVISIBLE else View.VISIBLE
    }



    /* Implementation of AccountUpdateCallback */
    override fun onUpdated(doRegisterLicensePlate: Boolean) {
        // The activation state is saved before the next screen starts, so the next step is
        // recorded; true leads to licence plate registration, false to the function test.
        if (doRegisterLicensePlate) {
            ServiceLocator.data.activationState = ActivationState.REGISTER_LICENSE_PLATE
            val startRegisterLicensePlateActivity = Intent(this, RegisterLicensePlateActivity::class.java)
            this.startActivity(startRegisterLicensePlateActivity)
        } else {
            ServiceLocator.data.activationState = ActivationState.FUNCTION_TEST
            val startInitialFunctionTestActivity = Intent(this, FunctionTestStartActivity::class.java)
            this.startActivity(startInitialFunctionTestActivity)
        }

        // Finishing removes the submitted form from the back stack.
        this.finish()
    }

    override fun onUpdateFailed(errorMessage: String) {
        Logger.error(AbstractRegisterAccountActivity::class.java.simpleName, "ERROR: $errorMessage")
        AppServiceLocator.instance.dialogProvider.showInfoDialog(this, errorMessage)
        // Re-enabling lets the user correct the input and retry.
        this.enableForm(true)
    }
    /* End of implementation of AccountUpdateCallback */



    /* Implementation of OnClickListener*/
    override fun onClick(view: View?) {
        // Compares the clicked view with the button; any other view is ignored.
        when(view) {
            this.processDataButton -> {
                this.convertAllToUpperCaseLetters()
                if (this.validateInput()) {
                    // An ID already stored as a guest account only triggers an info dialog; no
                    // request is sent and the form stays enabled.
                    if (this.isAccountAlreadyRegistered()){
                        val dialogProvider = AppServiceLocator.instance.dialogProvider
                        dialogProvider.showInfoDialogResId(this,
                            R.string.account_data_registration_guest_and_main_user_dialog_content,
                            R.string.account_data_registration_guest_and_main_user_dialog_title)
                    }
                    else {
                        // The form stays disabled until onUpdateFailed re-enables it or onUpdated
                        // finishes the activity, which blocks double submissions.
                        this.enableForm(false)
                        AppServiceLocator.instance.accountRepository.updateAccount(applicationContext,
                            this.accountIDString, this.activationCodeString, this.mobileNumberString, this)
                    }
                }

            }
        }
    }
    /* End of onClick */



    /* Implementation of AbstractActivity */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout has to be set before initGUI, because findViewById searches it.
        this.setContentView(R.layout.register_account_activity)
        this.initGUI()
    }

    override fun onResumeHook() {
        // Pre-fills only a blank field, so a number the user typed survives a pause and resume.
        if (this.mobileNumberString.isBlank())
        {
            this.setMobileNumber(ServiceLocator.storageService.getPhoneNumber(this))
        }
    }
    /* End of implementation of AbstractActivity */

}
