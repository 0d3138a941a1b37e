package de.weltalor.umd.layer.model.database.account.converters

import androidx.room.TypeConverter
import de.weltalor.umd.layer.model.database.account.AccountType

class AccountTypeConverter {
    /**
     * User accounts can be of different kind as stored in the database.
     * This part runs the conversion of the integer type column of an account
     * into and from the account type enumeration class.
     */
    @TypeConverter
    fun toDbValue( type: AccountType) =
        type.id

    /**
     * Any id other than 10, 20 or 30, including ILLEGAL's own -1, reads as ILLEGAL. A row with an
     * unknown type therefore loads without an error.
     */
    @TypeConverter
    fun fromDbValue( type: Int) =
        when( type) {
            AccountType.MAIN_USER.id -> AccountType.MAIN_USER
            AccountType.GUEST.id -> AccountType.GUEST
            AccountType.CREATED_GUEST.id -> AccountType.CREATED_GUEST
            else -> AccountType.ILLEGAL
        }
}
