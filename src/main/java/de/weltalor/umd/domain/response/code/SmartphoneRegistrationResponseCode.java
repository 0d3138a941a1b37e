/*
 * Lists SUCCESS and fifteen ERROR_ constants as result codes under ResponseCode;
 * ERROR_ACCESS_REFUSED, ERROR_ACCESS_DENIED and ERROR_PERMISSION_DENIED are distinct values, so a
 * check for one never matches another.
 */
package de.weltalor.umd.domain.response.code;

public enum SmartphoneRegistrationResponseCode implements ResponseCode {

    SUCCESS,
    ERROR_UNAUTHORIZED,
    ERROR_REGISTRATION_TIMESPAN,
    ERROR_INVALID_JSON,
    ERROR_TECHNICAL_PROBLEM,
    ERROR_MISSING_PARAMETER,
    ERROR_DEVICE_NOT_ALLOWED,
    ERROR_MOBILE_NUMBER,
    ERROR_COMPANY_UNKNOWN,
    ERROR_COMPANY_MISMATCH,
    ERROR_MANUFACTURER_UNKNOWN,
    ERROR_MODEL_UNKNOWN,
    ERROR_INVALID_DEVICE_CLASS,
    ERROR_PERMISSION_DENIED,
    ERROR_ACCESS_REFUSED,
    ERROR_ACCESS_DENIED
}
