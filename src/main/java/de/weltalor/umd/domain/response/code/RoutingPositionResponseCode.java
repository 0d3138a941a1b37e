/*
 * Lists SUCCESS and five ERROR_ constants as result codes under ResponseCode.
 */
package de.weltalor.umd.domain.response.code;

public enum RoutingPositionResponseCode implements ResponseCode {

    SUCCESS, ERROR_INVALID_JSON, ERROR_UNAUTHORIZED, ERROR_REGISTRATION_TIMESPAN, ERROR_TECHNICAL_PROBLEM, ERROR_MISSING_PARAMETER
}
