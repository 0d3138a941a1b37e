/*
 * Lists SUCCESS and seven ERROR_ constants, keeping ERROR_ACCESS_DENIED and ERROR_ACCESS_REFUSED
 * as separate values.
 */
package de.weltalor.umd.domain.response.code;

public enum GetPushMessagesResponseCode implements ResponseCode {

    SUCCESS,
    ERROR_UNAUTHORIZED,
    ERROR_INVALID_JSON,
    ERROR_TECHNICAL_PROBLEM,
    ERROR_ACCESS_DENIED,
    ERROR_ACCESS_REFUSED,
    ERROR_REGISTRATION_TIMESPAN,
    ERROR_CONNECTION_REFUSED
}
