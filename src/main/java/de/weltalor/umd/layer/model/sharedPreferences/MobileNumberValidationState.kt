package de.weltalor.umd.layer.model.sharedPreferences

/**
 * Ids are bit patterns. Bit value 1 is the in-validation flag, so each *_IN_VALIDATION id is its
 * base id plus 1, for example VERIFIED 2 and VERIFIED_IN_VALIDATION 3.
 */
enum class MobileNumberValidationState(val id: Int) {
    ILLEGAL(-1),

    UNKNOWN(0),

    /**
     * FLAG_IN_VALIDATION
     * is a flag, that indicates that we are currently in the progress of
     * validating the mobile number.
     */
    FLAG_IN_VALIDATION(1),

    VERIFIED(2),

    VERIFIED_IN_VALIDATION(3),

    NOT_VERIFIED(4),

    NOT_VERIFIED_IN_VALIDATION(5),

    ;

    /**
     * Maps an id to its state; unknown ids yield ILLEGAL.
     */
    companion object {
        fun fromId(pId: Int): MobileNumberValidationState {
            return when (pId) {
                UNKNOWN.id -> UNKNOWN
                FLAG_IN_VALIDATION.id -> FLAG_IN_VALIDATION
                VERIFIED.id -> VERIFIED
                VERIFIED_IN_VALIDATION.id -> VERIFIED_IN_VALIDATION
                NOT_VERIFIED.id -> NOT_VERIFIED
                NOT_VERIFIED_IN_VALIDATION.id -> NOT_VERIFIED_IN_VALIDATION
                else -> ILLEGAL
            }
        }
    }

    /**
     * Clears the FLAG_IN_VALIDATION state from the current state.
     *
     * @return The current state without the FLAG_IN_VALIDATION state.
     */
    fun withoutInValidationFlag(): MobileNumberValidationState {
        // For example, 5 xor 1 = 4 turns NOT_VERIFIED_IN_VALIDATION into NOT_VERIFIED, and
        // FLAG_IN_VALIDATION alone becomes 0, UNKNOWN. ILLEGAL (-1) has every bit set, so it gives
        // -2, which maps back to ILLEGAL.
        if (id and FLAG_IN_VALIDATION.id == FLAG_IN_VALIDATION.id) {
            return fromId(id xor FLAG_IN_VALIDATION.id)
        }
        return fromId(id)
    }
}
