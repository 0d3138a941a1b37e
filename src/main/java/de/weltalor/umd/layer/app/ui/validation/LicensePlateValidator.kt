package de.weltalor.umd.layer.app.ui.validation

import com.google.android.material.textfield.TextInputLayout

class LicensePlateValidator(
        private val errorContainer: TextInputLayout,
        private val missingDataText: String,
        private val invalidFormatText: String,
        private val validationRegex: Regex
) {

    /**
     * Checks the three given [CharSequence]s, combined as "part1-part2part3", against the
     * [validationRegex]. If one of the [CharSequence]s is blank the [missingDataText] is set to
     * the [errorContainer]. If the combined plate is invalid, the [invalidFormatText] is set to
     * the [errorContainer].
     *
     * @param licensePlatePart1 The first part of the number plate in which all check should be performed
     * @param licensePlatePart2 The second part of the number plate in which all check should be performed
     * @param licensePlatePart3 The third part of the number plate in which all check should be performed
     *
     * @return False if one of the parts is blank or the combined plate does not match the
     * [validationRegex], true otherwise
     */
    fun validate(licensePlatePart1: CharSequence, licensePlatePart2: CharSequence,
                 licensePlatePart3: CharSequence): Boolean {
        // All three parts must be non-blank; one blank part is enough for the missing-data
        // message, and the format check is then skipped.
        return if (licensePlatePart1.isNotBlank() && licensePlatePart2.isNotBlank()
                && licensePlatePart3.isNotBlank()) {
            // Parts are joined with a hyphen only after the first part, e.g. "B", "AB", "123"
            // gives "B-AB123", so the regex must expect that exact shape. Inner whitespace is
            // kept, not trimmed.
            val plateString = licensePlatePart1.toString() + '-' + licensePlatePart2.toString() +
                    licensePlatePart3.toString()
            // The combined string has to match the regex as a whole.
            if (!plateString.matches(validationRegex)) {
                errorContainer.error = invalidFormatText
                false
            } else {
                // Replaces any earlier error message with an empty one.
                errorContainer.error = ""
                true
            }
        } else {
            errorContainer.error = missingDataText
            false
        }
    }
}
