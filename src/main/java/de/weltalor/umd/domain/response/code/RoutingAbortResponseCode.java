/*
 * Lists SUCCESS and four ERROR_ constants as ResponseCode result values.
 */
package de.weltalor.umd.domain.response.code;

public enum RoutingAbortResponseCode implements ResponseCode {

    SUCCESS, ERROR_INVALID_JSON, ERROR_UNAUTHORIZED, ERROR_TECHNICAL_PROBLEM, ERROR_REGISTRATION_TIMESPAN
}
