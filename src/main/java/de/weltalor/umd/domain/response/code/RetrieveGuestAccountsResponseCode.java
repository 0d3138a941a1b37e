/*
 * Lists SUCCESS and four ERROR_ constants as result codes under ResponseCode.
 */
package de.weltalor.umd.domain.response.code;

public enum RetrieveGuestAccountsResponseCode implements ResponseCode {

    SUCCESS,
    ERROR_UNAUTHORIZED, 
    ERROR_ACCESS_REFUSED,
    ERROR_INVALID_JSON, 
    ERROR_TECHNICAL_PROBLEM
}
