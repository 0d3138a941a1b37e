/*
 * Lets the user confirm a mobile number for the function test and starts an account load with it.
 * initGUI runs in onStart and pre-fills the field with the registered number if the stored SIM ID
 * still matches the current network ID, otherwise with the device number. A click on the call
 * button prefixes the number with +49, validates it, disables the form and calls loadAccount with
 * this activity as callback. onLoadFailed shows the error and re-enables the form.
 */
package de.weltalor.umd.layer.app.ui.registration.functionTest

import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import de.weltalor.umd.R
import de.weltalor.umd.framework.common.format.InputFormatRules
import de.weltalor.umd.framework.core.service.ServiceLocator as AppServiceLocator
import de.weltalor.umd.account.guest.AccountLoadCallback
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.layer.app.ui.AbstractActivity
import de.weltalor.umd.layer.app.ui.validation.TextFieldValidator
import de.weltalor.umd.util.Logger

abstract class AbstractFunctionTestActivity : AbstractActivity(), View.OnClickListener, AccountLoadCallback {
    private lateinit var callButton: Button
    private lateinit var mobileNumberEditText: EditText
    private lateinit var mobileNumberEditTextValidator: TextFieldValidator

    private fun setMobileNumber(mobileNumber: String?) {
        this.mobileNumberEditText.setText(Editable.Factory.getInstance().newEditable(mobileNumber))
    }

    /**
     * Uses the same prefix rule as the registration form: a number without "+49" has the
     * countryPrefixRegex match replaced by it.
     */
    private fun normalizeMobileNumber() {
        if (!this.getMobileNumber().startsWith("+49")) {
            this.setMobileNumber(InputFormatRules.countryPrefixRegex().replace(this.getMobileNumber(), "+49"))
        }
    }

    private fun getMobileNumber(): String {
        return this.mobileNumberEditText.text.toString()
    }

    private fun validateMobileNumber(): Boolean {
        return mobileNumberEditTextValidator.validate(this.mobileNumberEditText.text)
    }

    /**
     * Runs on every onStart, so each time the screen becomes visible again the field is reset to
     * the pre-filled number and earlier edits are discarded.
     */
    private fun initGUI() {
        this.callButton = this.findViewById(R.id.callButton)
        this.callButton.setOnClickListener(this)

        val emptyRequiredDataError = this.getString(R.string.missing_data)
        val invalidFormatError = this.getString(R.string.invalid_format)

        this.mobileNumberEditTextValidator = TextFieldValidator(
            this.findViewById(R.id.mobileNumberTextInputLayout),
            emptyRequiredDataError, invalidFormatError, InputFormatRules.mobileNumberRegex()
        )
        this.mobileNumberEditText = this.findViewById(R.id.mobileNumber)
        var number: String
        // The registered number from data is used only when the SIM stored at registration is
        // still inserted. Otherwise the phone's own (line 1) number is shown.
        if (ServiceLocator.data.simID != ServiceLocator.storageService.getNetworkId(this.applicationContext)) {
            number = ServiceLocator.storageService.getPhoneNumber(this.applicationContext)
        } else {
            number = ServiceLocator.data.mobileNumber
        }
        this.setMobileNumber(number)
    }

    private fun enableForm(enabled: Boolean) {
        this.callButton.isEnabled = enabled
        this.mobileNumberEditText.isEnabled = enabled
        this.progressBar.visibility = if (enabled) View.INVISIBLE else View.VISIBLE
    }

    override fun onStart() {
        super.onStart()
        this.initGUI()
    }

    /* Implementation of AccountLoadCallback */
    override fun onLoaded() {}

    override fun onLoadFailed(errorMessage: String) {
        Logger.error(AbstractFunctionTestActivity::class.java.simpleName, "ERROR: $errorMessage")
        AppServiceLocator.instance.dialogProvider.showInfoDialog(this, errorMessage)
        // Re-enabling after a failure lets the user edit the number and try again.
        this.enableForm(true)
    }
    /* End of implementation of AccountLoadCallback */

    /* Implementation of OnClickListener*/
    override fun onClick(view: View?) {
        when(view) {
            this.callButton -> {
                // The number is normalised before validation, so a number that becomes valid only
                // after the prefix rewrite passes.
                this.normalizeMobileNumber()
                if (this.validateMobileNumber()) {
                    // Disabled until onLoadFailed re-enables the form.
                    this.enableForm(false)
                    AppServiceLocator.instance.accountRepository.loadAccount(this.applicationContext, this.getMobileNumber(), this)
                }
            }
        }

    }
    /* End of implementation of OnClickListener*/
}
