/*
 * Sensor states with the integer ids they are stored as.
 */
package de.weltalor.umd.layer.model.database.sensor

enum class SensorState(val id: Int) {
    ILLEGAL(-1),
    VALID(10),
    RESET(20);
}
