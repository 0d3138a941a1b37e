/*
 * Turns the error status of a failed request into a message for the user. getMessage checks the
 * status first: TIMEOUT and NETWORK always give the same fixed German connection-problem text,
 * whatever the request. Any other status is routed by requestType to one per-request helper. Each
 * helper maps a few statuses to string resources through the given Context and falls back to that
 * request's unknown-error resource. The two push helpers return fixed German text instead. The
 * status is fixed at construction, while requestType can be replaced through setRequestType, so
 * getMessage uses whichever type was set last.
 */
package de.weltalor.umd.layer.model.network.response.error

import android.content.Context
import de.weltalor.umd.R
import de.weltalor.umd.layer.model.network.request.RequestType

/**
 * Maps an [ErrorStatus] to a user-facing message depending on the [RequestType] that failed.
 */
class RequestErrorMessages(val status: ErrorStatus = ErrorStatus.UNKNOWN, @Transient private var requestType: RequestType) {

    /**
     * The field is marked transient, so Java serialization and Gson by default leave it out of the
     * serialized form. This setter lets the caller choose the request whose messages apply without
     * building a new object.
     */
    fun setRequestType(requestType: RequestType) {
        this.requestType = requestType
    }

    /**
     * The result depends on both status and requestType. For example, FORBIDDEN with
     * REGISTER_SMARTPHONE gives the locked-user resource, while FORBIDDEN with
     * SEND_CAR_LICENSE_PLATE gives the vehicle permission resource. The Context is used only for
     * resource lookups.
     */
    fun getMessage(context: Context): String {

        return when (status) {
            // These two statuses are caught before the request type is looked at, so every request
            // type shows this same connection text for them.
            ErrorStatus.TIMEOUT, ErrorStatus.NETWORK -> "Es ist ein Verbindungsproblem aufgetreten. Bitte versuchen Sie es zu einem späteren Zeitpunkt erneut."
            else -> {

                // This when is returned as a value and has no else, so it must cover every
                // RequestType value. Adding a new type fails to compile until it gets a branch
                // here.
                when (requestType) {
                    RequestType.REGISTER_SMARTPHONE -> mobileNumberRegistrationMessage(context)
                    RequestType.SEND_CAR_LICENSE_PLATE -> vehicleRegistrationMessage(context)
                    RequestType.SEND_FUNCTION_TEST_EMERGENCY_MESSAGE -> functionTestActivationMessage(context)
                    RequestType.SEND_EMERGENCY_MESSAGE -> placeholderMessage(context)
                    RequestType.GET_PUSH_MESSAGES -> pushStatusMessage()
                    RequestType.UPDATE_PUSH_REFERENCE -> pushReferenceUpdateMessage()
                    RequestType.REGISTER_SENSOR -> sensorRegistrationMessage(context)
                    RequestType.RETRIEVE_GUEST_ACCOUNTS -> guestAccountRetrievalMessage(context)
                    RequestType.DELETE_GUEST_ACCOUNT -> guestDeletionMessage(context)
                    RequestType.CREATE_GUEST_ACCOUNT -> guestRegistrationMessage(context)
                }
            }
        }
    }

    /**
     * Ignores the status and always returns the same fixed text.
     */
    private fun pushReferenceUpdateMessage(): String {
        return "Unbekanntes Problem beim aktualisieren der PushReference"
    }

    /**
     * Only the locked and deactivated account statuses get their own text. Every other status that
     * reaches here gets the generic push-query text.
     */
    private fun pushStatusMessage(): String {
        return when (status) {
            ErrorStatus.ACCOUNT_LOCKED -> "Das Konto ist gesperrt"
            ErrorStatus.ACCOUNT_DEACTIVATED -> "Das Konto ist deaktiviert"
            else -> "Unbekanntes Problem beim Abfragen der Push-Nachrichten"
        }
    }

    /**
     * Separates two kinds of permission failure. CALLED_FROM_WRONG_APPLICATION maps to the
     * app-permission resource, while FAILED_EXTERNAL_AUTH and FORBIDDEN map to the user-permission
     * resource.
     */
    private fun guestRegistrationMessage(context: Context): String {
        return when (status) {
            ErrorStatus.ACCOUNT_ALREADY_EXISTS -> context.getString(R.string.guest_user_registration_already_exists)
            ErrorStatus.CALLED_FROM_WRONG_APPLICATION -> context.getString(R.string.guest_user_registration_permission_error)
            ErrorStatus.FAILED_EXTERNAL_AUTH, ErrorStatus.FORBIDDEN -> context.getString(R.string.guest_user_registration_user_permission_error)
            ErrorStatus.TIMEOUT, ErrorStatus.VERIFICATION_STORE_FAILURE, ErrorStatus.BACKEND_MOBILE_UNIT_CREATION_FAILED -> context.getString(R.string.guest_user_registration_technical_error_retry)
            else -> context.getString(R.string.guest_user_registration_unknownerror)
        }
    }

    /**
     * Same grouping as guest registration, except that BACKEND_DELETION_FAILED counts as a
     * retryable technical error and there is no already-exists case.
     */
    private fun guestDeletionMessage(context: Context): String {
        return when (status) {
            ErrorStatus.CALLED_FROM_WRONG_APPLICATION -> context.getString(R.string.guest_user_deletion_permission_error)
            ErrorStatus.FAILED_EXTERNAL_AUTH, ErrorStatus.FORBIDDEN -> context.getString(R.string.guest_user_deletion_user_permission_error)
            ErrorStatus.TIMEOUT, ErrorStatus.VERIFICATION_STORE_FAILURE, ErrorStatus.BACKEND_DELETION_FAILED -> context.getString(R.string.guest_user_deletion_technical_error_retry)
            else -> context.getString(R.string.guest_user_deletion_unknownerror)
        }
    }

    /**
     * Here WRONG_PHONE_NUMBER and NO_INTERNET_ACCESS share the user-permission resource. The
     * backend connection and response failures share the retry resource.
     */
    private fun sensorRegistrationMessage(context: Context): String {
        return when (status) {
            ErrorStatus.CALLED_FROM_WRONG_APPLICATION -> context.getString(R.string.sensor_registration_register_at_server_permission_error)
            ErrorStatus.TIMEOUT, ErrorStatus.VERIFICATION_STORE_FAILURE, ErrorStatus.BACKEND_CONNECTION_FAILED, ErrorStatus.BACKEND_RESPONSE_INCOMPLETE, ErrorStatus.BACKEND_INVALID_RESPONSE -> context.getString(R.string.sensor_registration_register_at_server_technical_error_retry)
            ErrorStatus.WRONG_PHONE_NUMBER, ErrorStatus.NO_INTERNET_ACCESS -> context.getString(R.string.sensor_registration_register_at_server_user_permission_error)
            else -> context.getString(R.string.sensor_registration_register_at_server_unknownerror)
        }
    }

    /**
     * UNAUTHORIZED, ACCOUNT_LOCKED, ACCOUNT_DEACTIVATED and WRONG_PHONE_NUMBER all map to one
     * unauthorized resource. FORBIDDEN maps to a separate locked-user resource.
     */
    private fun mobileNumberRegistrationMessage(context: Context): String {
        return when (status) {
            ErrorStatus.AUTHENTICATION_FAILED -> context.getString(R.string.account_mobile_number_registration_wrong_application_data)
            ErrorStatus.FORBIDDEN -> context.getString(R.string.account_mobile_number_registration_locked_user_error)
            ErrorStatus.FULL_TIMESPAN_EXCEEDED -> context.getString(R.string.account_mobile_number_registration_timespan_over)
            ErrorStatus.UNAUTHORIZED,
            ErrorStatus.ACCOUNT_LOCKED,
            ErrorStatus.ACCOUNT_DEACTIVATED, ErrorStatus.WRONG_PHONE_NUMBER -> context.getString(R.string.account_mobile_number_registration_unauthorized)
            ErrorStatus.TIMEOUT, ErrorStatus.VERIFICATION_STORE_FAILURE, ErrorStatus.BACKEND_CONNECTION_FAILED, ErrorStatus.BACKEND_RESPONSE_INCOMPLETE,
            ErrorStatus.BACKEND_INVALID_RESPONSE, ErrorStatus.BACKEND_SAVE_FAILURE, ErrorStatus.NO_INTERNET_ACCESS -> context.getString(R.string.account_mobile_number_registration_technical_error_retry)
            else -> context.getString(R.string.account_mobile_number_registration_unknownerror)
        }
    }

    /**
     * Permission failures and the two retryable statuses get their own resources, and everything
     * else falls back to the unknown-error resource.
     */
    private fun guestAccountRetrievalMessage(context: Context): String {
        return when (status) {
            ErrorStatus.FAILED_EXTERNAL_AUTH, ErrorStatus.FORBIDDEN -> context.getString(R.string.retrieve_guest_account_permission_error)
            ErrorStatus.TIMEOUT, ErrorStatus.VERIFICATION_STORE_FAILURE -> context.getString(R.string.retrieve_guest_account_technical_error_retry)
            else -> context.getString(R.string.retrieve_guest_account_unknownerror)
        }
    }

    /**
     * BACKEND_NOTIFICATION_UNSUCCESSFUL, BACKEND_CRITICAL_ERROR and BACKEND_SAVE_FAILURE are
     * treated as retryable technical errors for license plate registration.
     */
    private fun vehicleRegistrationMessage(context: Context): String {
        return when (status) {
            ErrorStatus.FAILED_EXTERNAL_AUTH, ErrorStatus.FORBIDDEN -> context.getString(R.string.vehicle_registration_mark_permission_error)
            ErrorStatus.TIMEOUT, ErrorStatus.BACKEND_NOTIFICATION_UNSUCCESSFUL, ErrorStatus.BACKEND_CRITICAL_ERROR, ErrorStatus.BACKEND_SAVE_FAILURE -> context.getString(R.string.vehicle_registration_mark_technical_error_retry)
            else -> context.getString(R.string.vehicle_registration_mark_unknownerror)
        }
    }

    /**
     * UNAUTHORIZED and FORBIDDEN share the not-authorized resource.
     */
    private fun functionTestActivationMessage(context: Context): String {
        return when (status) {
            ErrorStatus.UNAUTHORIZED, ErrorStatus.FORBIDDEN -> context.getString(R.string.function_test_activation_not_authorized)
            ErrorStatus.TIMEOUT, ErrorStatus.BACKEND_CRITICAL_ERROR -> context.getString(R.string.function_test_activation_technical_error)
            else -> context.getString(R.string.function_test_activation_unknownerror)
        }
    }

    private fun placeholderMessage(context: Context): String {
        return "TODO"
    }

}
