/*
 * Lists SUCCESS and four ERROR_ constants as ResponseCode result values.
 */
package de.weltalor.umd.domain.response.code;

public enum UpdatePushReferenceResponseCode implements ResponseCode {
    SUCCESS, ERROR_UNAUTHORIZED, ERROR_PERMISSION_DENIED, ERROR_INVALID_JSON, ERROR_TECHNICAL_PROBLEM
}
