/*
 * Lists the failure statuses that a Gson-parsed error body can name. Each constant's
 * SerializedName value is the spelling Gson writes when it serializes the constant. Its alternate
 * is a second spelling that Gson accepts only when reading. So both {"status":"EXISTING_CAR"} and
 * {"status":"ERROR_EXISTING_CAR"} become EXISTING_CAR, and writing that constant back gives
 * "EXISTING_CAR". Gson matches the exact, case-sensitive name and not the ordinal, so reordering
 * the constants does not change parsing. Gson reads a status string that matches no value or
 * alternate as null, so code that takes the status must handle null.
 */
package de.weltalor.umd.layer.model.network.response.error

import com.google.gson.annotations.SerializedName

/**
 * Status of a failed backend request. The backend answers an error with {"status": <name>}; its
 * response codes carry an ERROR_ prefix (domain.response.code), so each status is read with or
 * without that prefix. UNKNOWN, TIMEOUT and NETWORK are set by the app itself.
 */
enum class ErrorStatus {
    /**
     * Every constant follows this pattern: the bare name as the value, and the same name with
     * ERROR_ in front as the only alternate. A new status needs both spellings to be read in
     * either form.
     */
    @SerializedName(value = "PERMISSION_DENIED", alternate = ["ERROR_PERMISSION_DENIED"])
    PERMISSION_DENIED,
    @SerializedName(value = "ACCESS_REFUSED", alternate = ["ERROR_ACCESS_REFUSED"])
    ACCESS_REFUSED,
    @SerializedName(value = "UNAUTHORIZED", alternate = ["ERROR_UNAUTHORIZED"])
    UNAUTHORIZED,
    @SerializedName(value = "TECHNICAL_PROBLEM", alternate = ["ERROR_TECHNICAL_PROBLEM"])
    TECHNICAL_PROBLEM,
    @SerializedName(value = "INVALID_JSON", alternate = ["ERROR_INVALID_JSON"])
    INVALID_JSON,
    @SerializedName(value = "MISSING_PARAMETER", alternate = ["ERROR_MISSING_PARAMETER"])
    MISSING_PARAMETER,
    @SerializedName(value = "ACCOUNT_ALREADY_EXISTS", alternate = ["ERROR_ACCOUNT_ALREADY_EXISTS"])
    ACCOUNT_ALREADY_EXISTS,
    @SerializedName(value = "DEVICE_NOT_ALLOWED", alternate = ["ERROR_DEVICE_NOT_ALLOWED"])
    DEVICE_NOT_ALLOWED,
    @SerializedName(value = "MODEL_UNKNOWN", alternate = ["ERROR_MODEL_UNKNOWN"])
    MODEL_UNKNOWN,
    @SerializedName(value = "MANUFACTURER_UNKNOWN", alternate = ["ERROR_MANUFACTURER_UNKNOWN"])
    MANUFACTURER_UNKNOWN,
    /**
     * ACCESS_DENIED, ACCESS_REFUSED, PERMISSION_DENIED, UNAUTHORIZED and FORBIDDEN are separate
     * constants, and each is reached only by its own two spellings. The backend's exact word
     * decides which one an error becomes.
     */
    @SerializedName(value = "ACCESS_DENIED", alternate = ["ERROR_ACCESS_DENIED"])
    ACCESS_DENIED,
    @SerializedName(value = "MALFORMED_PARAMETER", alternate = ["ERROR_MALFORMED_PARAMETER"])
    MALFORMED_PARAMETER,
    @SerializedName(value = "REGISTRATION_TIMESPAN", alternate = ["ERROR_REGISTRATION_TIMESPAN"])
    REGISTRATION_TIMESPAN,
    @SerializedName(value = "COMPANY_MISMATCH", alternate = ["ERROR_COMPANY_MISMATCH"])
    COMPANY_MISMATCH,
    @SerializedName(value = "MOBILE_NUMBER", alternate = ["ERROR_MOBILE_NUMBER"])
    MOBILE_NUMBER,
    @SerializedName(value = "COMPANY_UNKNOWN", alternate = ["ERROR_COMPANY_UNKNOWN"])
    COMPANY_UNKNOWN,
    @SerializedName(value = "INVALID_DEVICE_CLASS", alternate = ["ERROR_INVALID_DEVICE_CLASS"])
    INVALID_DEVICE_CLASS,
    @SerializedName(value = "EXISTING_CAR", alternate = ["ERROR_EXISTING_CAR"])
    EXISTING_CAR,
    @SerializedName(value = "CONNECTION_REFUSED", alternate = ["ERROR_CONNECTION_REFUSED"])
    CONNECTION_REFUSED,
    /**
     * The statuses the app sets itself also carry an ERROR_ alternate, so a backend body naming
     * "ERROR_TIMEOUT" or "NETWORK" is read as the same constant the app would set.
     */
    @SerializedName(value = "UNKNOWN", alternate = ["ERROR_UNKNOWN"])
    UNKNOWN,
    @SerializedName(value = "TIMEOUT", alternate = ["ERROR_TIMEOUT"])
    TIMEOUT,
    @SerializedName(value = "NETWORK", alternate = ["ERROR_NETWORK"])
    NETWORK,
    @SerializedName(value = "FORBIDDEN", alternate = ["ERROR_FORBIDDEN"])
    FORBIDDEN,
    @SerializedName(value = "FAILED_EXTERNAL_AUTH", alternate = ["ERROR_FAILED_EXTERNAL_AUTH"])
    FAILED_EXTERNAL_AUTH,
    @SerializedName(value = "CALLED_FROM_WRONG_APPLICATION", alternate = ["ERROR_CALLED_FROM_WRONG_APPLICATION"])
    CALLED_FROM_WRONG_APPLICATION,
    @SerializedName(value = "VERIFICATION_STORE_FAILURE", alternate = ["ERROR_VERIFICATION_STORE_FAILURE"])
    VERIFICATION_STORE_FAILURE,
    @SerializedName(value = "BACKEND_CONNECTION_FAILED", alternate = ["ERROR_BACKEND_CONNECTION_FAILED"])
    BACKEND_CONNECTION_FAILED,
    @SerializedName(value = "BACKEND_CRITICAL_ERROR", alternate = ["ERROR_BACKEND_CRITICAL_ERROR"])
    BACKEND_CRITICAL_ERROR,
    @SerializedName(value = "BACKEND_DELETION_FAILED", alternate = ["ERROR_BACKEND_DELETION_FAILED"])
    BACKEND_DELETION_FAILED,
    @SerializedName(value = "BACKEND_INVALID_RESPONSE", alternate = ["ERROR_BACKEND_INVALID_RESPONSE"])
    BACKEND_INVALID_RESPONSE,
    @SerializedName(value = "BACKEND_MOBILE_UNIT_CREATION_FAILED", alternate = ["ERROR_BACKEND_MOBILE_UNIT_CREATION_FAILED"])
    BACKEND_MOBILE_UNIT_CREATION_FAILED,
    @SerializedName(value = "BACKEND_NOTIFICATION_UNSUCCESSFUL", alternate = ["ERROR_BACKEND_NOTIFICATION_UNSUCCESSFUL"])
    BACKEND_NOTIFICATION_UNSUCCESSFUL,
    @SerializedName(value = "BACKEND_RESPONSE_INCOMPLETE", alternate = ["ERROR_BACKEND_RESPONSE_INCOMPLETE"])
    BACKEND_RESPONSE_INCOMPLETE,
    @SerializedName(value = "BACKEND_SAVE_FAILURE", alternate = ["ERROR_BACKEND_SAVE_FAILURE"])
    BACKEND_SAVE_FAILURE,
    /**
     * Lower-case input such as "wrong_phone_number" matches neither spelling, so it becomes null
     * rather than this constant.
     */
    @SerializedName(value = "WRONG_PHONE_NUMBER", alternate = ["ERROR_WRONG_PHONE_NUMBER"])
    WRONG_PHONE_NUMBER,
    @SerializedName(value = "NO_INTERNET_ACCESS", alternate = ["ERROR_NO_INTERNET_ACCESS"])
    NO_INTERNET_ACCESS,
    @SerializedName(value = "AUTHENTICATION_FAILED", alternate = ["ERROR_AUTHENTICATION_FAILED"])
    AUTHENTICATION_FAILED,
    @SerializedName(value = "FULL_TIMESPAN_EXCEEDED", alternate = ["ERROR_FULL_TIMESPAN_EXCEEDED"])
    FULL_TIMESPAN_EXCEEDED,
    @SerializedName(value = "ACCOUNT_LOCKED", alternate = ["ERROR_ACCOUNT_LOCKED"])
    ACCOUNT_LOCKED,
    /**
     * Renaming a constant changes neither JSON spelling, because Gson uses the annotation instead
     * of the constant name, but it does affect any code that refers to the constant by name.
     */
    @SerializedName(value = "ACCOUNT_DEACTIVATED", alternate = ["ERROR_ACCOUNT_DEACTIVATED"])
    ACCOUNT_DEACTIVATED
}
