/*
 * Kinds of support log events with their stored integer ids.
 */
package de.weltalor.umd.layer.model.database.supportLog

enum class SupportLogType(val id: Int) {
    ILLEGAL(-1),
    SENSOR_CONNECTED(0),
    SENSOR_DISCONNECTED(1),
    SENSOR_REGISTERED(2)
}
