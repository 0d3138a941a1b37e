/*
 * Account kinds paired with the integer ids under which they are stored.
 */
package de.weltalor.umd.layer.model.database.account

enum class AccountType( val id: Int) {
    ILLEGAL( -1),
    MAIN_USER( 10),
    GUEST( 20),
    CREATED_GUEST( 30)
}
