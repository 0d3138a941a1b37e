/*
 * Empty marker interface that every result-code enum here implements as a common type.
 */
package de.weltalor.umd.domain.response.code;

public interface ResponseCode {

}
