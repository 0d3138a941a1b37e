/*
 * Lists SUCCESS and six ERROR_ constants, including ERROR_REGISTRATION_TIMESPAN, as ResponseCode
 * result values.
 */
package de.weltalor.umd.domain.response.code;

public enum RoutingEmergencyResponseCode implements ResponseCode {

    SUCCESS, ERROR_INVALID_JSON, ERROR_UNAUTHORIZED,ERROR_ACCESS_REFUSED, ERROR_TECHNICAL_PROBLEM, ERROR_REGISTRATION_TIMESPAN, ERROR_MISSING_PARAMETER
}
