/*
 * Unchecked exception that carries only a message string.
 */
package de.weltalor.umd.support.exception

class MessageException(message: String) : RuntimeException(message)
