/*
 * Collects a license plate in three input fields and registers it for the current account. A tap
 * on the send button first normalizes the fields in place. It then validates them with a
 * LicensePlateValidator that reports errors on the shared text input layout. Only valid input
 * disables the form and calls registerLicensePlate with this activity as the callback. onDeleted
 * moves on to the function test start screen, while onDeleteFailed logs and shows the error and
 * re-enables the form.
 */
package de.weltalor.umd.layer.app.ui.registration.licensePlate

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import de.weltalor.umd.R
import de.weltalor.umd.framework.common.format.InputFormatRules
import de.weltalor.umd.framework.core.service.ServiceLocator
import de.weltalor.umd.account.guest.AccountDeleteCallback
import de.weltalor.umd.layer.app.ui.AbstractActivity
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestStartActivity
import de.weltalor.umd.layer.app.ui.validation.LicensePlateValidator
import de.weltalor.umd.util.Logger
import java.util.Locale

class RegisterLicensePlateActivity : AbstractActivity(), View.OnClickListener, AccountDeleteCallback {

    private lateinit var licensePlatePart1EditText: EditText
    private lateinit var licensePlatePart2EditText: EditText
    private lateinit var licensePlatePart3EditText: EditText
    private lateinit var sendDataButton: Button
    private lateinit var licensePlateValidator: LicensePlateValidator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.register_license_plate_activity)
        setupToolbar(false)
        initViews()
    }

    /**
     * Each setter wraps the text in a new Editable, and each getter returns a String snapshot of
     * the field's current text.
     */
    private fun setPart1Text(text: String) = licensePlatePart1EditText.setText(Editable.Factory.getInstance().newEditable(text))
    private fun getPart1Text(): String = licensePlatePart1EditText.text.toString()

    private fun setPart2Text(part2: String) = licensePlatePart2EditText.setText(Editable.Factory.getInstance().newEditable(part2))
    private fun getPart2Text(): String = licensePlatePart2EditText.text.toString()

    private fun setPart3Text(text: String) = licensePlatePart3EditText.setText(Editable.Factory.getInstance().newEditable(text))
    private fun getPart3Text(): String = licensePlatePart3EditText.text.toString()

    override fun onClick(v: View?) {
        if (v != null && v == sendDataButton) {
            normalizeLicensePlate()

            // Validation sees the normalized text, because normalizeLicensePlate has already
            // written it back into the fields.
            if (isLicensePlateValid()) {
                // The form stays disabled until a callback arrives, so further taps are ignored
                // while the request runs.
                setInputsEnabled(false)
                ServiceLocator.instance.accountRepository.registerLicensePlate(
                    this,
                    getPart1Text(),
                    getPart2Text(),
                    getPart3Text(),
                    this
                )
            }
        }
    }

    private fun normalizeLicensePlate() {
        // Spaces are removed from all parts, for example " ab c" becomes "ABC". Parts 1 and 2 are
        // uppercased independently of the device locale, and part 3 is not uppercased.
        setPart1Text(getPart1Text().replace(" ", "").uppercase(Locale.ROOT))
        setPart2Text(getPart2Text().replace(" ", "").uppercase(Locale.ROOT))
        setPart3Text(getPart3Text().replace(" ", ""))
    }

    /**
     * The form is re-enabled so the user can correct the plate and send again.
     */
    override fun onDeleteFailed(errorMessage: String) {
        Logger.error("RegisterLicensePlateActivity", "ERROR: $errorMessage")
        ServiceLocator.instance.dialogProvider.showInfoDialog(this, errorMessage)
        setInputsEnabled(true)
    }

    /**
     * Passes the fields' live Editable contents, so the parts are checked as they stand after
     * normalization.
     */
    private fun isLicensePlateValid(): Boolean {
        return licensePlateValidator.validate(
            licensePlatePart1EditText.text,
            licensePlatePart2EditText.text,
            licensePlatePart3EditText.text
        )
    }

    /**
     * Must run before any click, because every lateinit field of this activity is assigned here.
     */
    private fun initViews() {
        sendDataButton = findViewById(R.id.sendButton)
        sendDataButton.setOnClickListener(this)

        val errorMessageMissingData = getString(R.string.missing_data)
        val errorMessageInvalidFormat = getString(R.string.invalid_format)
        licensePlatePart1EditText = findViewById(R.id.licensePlatePart1)
        licensePlatePart2EditText = findViewById(R.id.licensePlatePart2)
        licensePlatePart3EditText = findViewById(R.id.licensePlatePart3)
        val licensePlateTextInputLayout: TextInputLayout = findViewById(R.id.license_plate_text_input_layout)
        licensePlateValidator = LicensePlateValidator(
            licensePlateTextInputLayout,
            errorMessageMissingData,
            errorMessageInvalidFormat,
            InputFormatRules.licensePlateRules()
        )
    }

    private fun setInputsEnabled(enabled: Boolean) {
        sendDataButton.isEnabled = enabled
        licensePlatePart1EditText.isEnabled = enabled
        licensePlatePart2EditText.isEnabled = enabled
        licensePlatePart3EditText.isEnabled = enabled
        // progressBar comes from the base activity. INVISIBLE rather than GONE keeps its space in
        // the layout when the form is enabled.
        progressBar.visibility = if (enabled) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Invoked through the callback passed to registerLicensePlate. Finishing keeps the back button
     * from returning to the plate form.
     */
    override fun onDeleted() {
        startActivity(Intent(this, FunctionTestStartActivity::class.java))
        finish()
    }
}
