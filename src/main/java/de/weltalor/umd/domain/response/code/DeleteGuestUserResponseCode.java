/*
 * Lists SUCCESS and six ERROR_ constants as result codes under the ResponseCode interface.
 */
package de.weltalor.umd.domain.response.code;

public enum DeleteGuestUserResponseCode implements ResponseCode {
    SUCCESS, ERROR_UNAUTHORIZED, ERROR_ACCESS_REFUSED, ERROR_INVALID_JSON, ERROR_TECHNICAL_PROBLEM, ERROR_MISSING_PARAMETER, ERROR_PERMISSION_DENIED
}
