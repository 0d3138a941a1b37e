package de.weltalor.umd.layer.app.ui.validation

import com.google.android.material.textfield.TextInputLayout

class TextFieldValidator(
        private val errorContainer: TextInputLayout,
        private val missingDataText: String,
        private val invalidFormatText: String,
        private val validationRegex: Regex
) {

    /**
     * Validates the given [CharSequence] [charSequence] against the parameters given in the
     * constructor of this object.
     *
     * @param charSequence the [CharSequence] to check against the given parameters in the constructor
     *
     * @return True if the check is positiv, False otherwise
     */
    fun validate(charSequence: CharSequence): Boolean {
        // Blank input (empty or whitespace only) reports missing data before the regex is tried,
        // so an empty field never gets the format message.
        return if (charSequence.isBlank()) {
            errorContainer.error = missingDataText
            false
        } else if (!charSequence.matches(validationRegex)) {
            errorContainer.error = invalidFormatText
            false
        } else {
            // Replaces any earlier error message with an empty one.
            errorContainer.error = ""
            true
        }
    }
}
