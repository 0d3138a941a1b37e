/*
 * Lists SUCCESS and eight ERROR_ constants, including unknown model and manufacturer errors, as
 * ResponseCode result values.
 */
package de.weltalor.umd.domain.response.code;

public enum SensorRegisterResponseCode implements ResponseCode {

    SUCCESS, ERROR_UNAUTHORIZED, ERROR_ACCESS_REFUSED, ERROR_INVALID_JSON, ERROR_TECHNICAL_PROBLEM, ERROR_DEVICE_NOT_ALLOWED, ERROR_MISSING_PARAMETER, ERROR_MODEL_UNKNOWN, ERROR_MANUFACTURER_UNKNOWN
}
