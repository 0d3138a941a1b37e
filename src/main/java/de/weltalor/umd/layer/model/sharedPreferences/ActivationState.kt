/*
 * Lists the stages of account activation, each with an integer id, so a stage can be stored as a
 * number and read back through fromId. The ids are spaced by tens: 10 and 11 cover account and
 * mobile number registration, 20 the license plate, 30 to 34 the function test and its outcomes,
 * and 50 full access.
 */
package de.weltalor.umd.layer.model.sharedPreferences

enum class ActivationState(val id: Int) {
    INVALID(-1),
    INITIAL(0),
    REGISTER_ACCOUNT(10),
    REGISTER_MOBILE_NUMBER(11),
    REGISTER_LICENSE_PLATE(20),
    FUNCTION_TEST(30),
    FUNCTION_TEST_CALL_IN_PROGRESS(31),
    FUNCTION_TEST_AWAITING_RESULT(32),
    FUNCTION_TEST_NEGATIVE_RESULT(33),
    FUNCTION_TEST_POSITIVE_RESULT(34),
    FULL_ACCESS(50), ;

    /**
     * Maps an id to its state; unknown ids yield INVALID.
     */
    companion object {
        fun fromId(pId: Int): ActivationState {
            return when (pId) {
                // INVALID has no branch of its own, so -1 and any unlisted id, such as 40, reach
                // the else branch and map to INVALID.
                INITIAL.id -> INITIAL
                REGISTER_ACCOUNT.id -> REGISTER_ACCOUNT
                REGISTER_MOBILE_NUMBER.id -> REGISTER_MOBILE_NUMBER
                REGISTER_LICENSE_PLATE.id -> REGISTER_LICENSE_PLATE
                FUNCTION_TEST.id -> FUNCTION_TEST
                FUNCTION_TEST_CALL_IN_PROGRESS.id -> FUNCTION_TEST_CALL_IN_PROGRESS
                FUNCTION_TEST_AWAITING_RESULT.id -> FUNCTION_TEST_AWAITING_RESULT
                FUNCTION_TEST_NEGATIVE_RESULT.id -> FUNCTION_TEST_NEGATIVE_RESULT
                FUNCTION_TEST_POSITIVE_RESULT.id -> FUNCTION_TEST_POSITIVE_RESULT
                FULL_ACCESS.id -> FULL_ACCESS
                else -> INVALID
            }
        }
    }
}
