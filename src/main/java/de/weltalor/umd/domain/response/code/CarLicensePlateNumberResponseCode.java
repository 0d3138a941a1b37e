/*
 * Lists one SUCCESS constant and seven ERROR_ constants as result codes under the ResponseCode
 * interface.
 */
package de.weltalor.umd.domain.response.code;

public enum CarLicensePlateNumberResponseCode implements ResponseCode {

    SUCCESS,
    ERROR_UNAUTHORIZED,
    ERROR_ACCESS_REFUSED,
    ERROR_INVALID_JSON,
    ERROR_TECHNICAL_PROBLEM,
    ERROR_MALFORMED_PARAMETER,
    ERROR_MISSING_PARAMETER,
    ERROR_EXISTING_CAR
}
