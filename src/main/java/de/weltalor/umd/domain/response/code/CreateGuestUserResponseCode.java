/*
 * Lists SUCCESS and seven ERROR_ constants, including ERROR_ACCOUNT_ALREADY_EXISTS, as
 * ResponseCode result values.
 */
package de.weltalor.umd.domain.response.code;

public enum CreateGuestUserResponseCode implements ResponseCode {

    SUCCESS, ERROR_UNAUTHORIZED, ERROR_ACCESS_REFUSED, ERROR_INVALID_JSON, ERROR_TECHNICAL_PROBLEM, ERROR_PERMISSION_DENIED, ERROR_MISSING_PARAMETER, ERROR_ACCOUNT_ALREADY_EXISTS
}
