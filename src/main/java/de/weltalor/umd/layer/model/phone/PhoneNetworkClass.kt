/*
 * Classes of phone network connection, each carrying a private numeric id, with UNKNOWN at -1.
 */
package de.weltalor.umd.layer.model.phone

enum class PhoneNetworkClass(private val id: Int) {
    UNKNOWN(-1),
    WIFI(10),
    MOBILE_2G(20),
    MOBILE_3G(30),
    MOBILE_4G(40)
}
