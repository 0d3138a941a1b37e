/*
 * Lets Room store an AccountState as its integer id and read it back by comparing the stored
 * integer with each listed state's id.
 */
package de.weltalor.umd.layer.model.database.account.converters

import androidx.room.TypeConverter
import de.weltalor.umd.layer.model.database.account.AccountState

class AccountConverters {
    /**
     * Account states are stored as their integer ids in the database.
     * Ids that match no known state are read as ILLEGAL.
     */
    @TypeConverter
    fun toDbValue( state: AccountState) =
        state.id

    /**
     * Only the exact listed ids match, so a combined flag value such as 0x82 (ACTIVE plus
     * IN_REGISTRATION) reads back as ILLEGAL. A stored -1 also reaches the else branch.
     */
    @TypeConverter
    fun fromDbValue( state: Int) =
        when( state) {
            AccountState.LOCKED.id -> AccountState.LOCKED
            AccountState.IN_REGISTRATION.id -> AccountState.IN_REGISTRATION
            AccountState.IN_REGISTRATION_LOCKED.id -> AccountState.IN_REGISTRATION_LOCKED
            AccountState.NOT_VALID_YET.id -> AccountState.NOT_VALID_YET
            AccountState.NOT_VALID_YET_LOCKED.id -> AccountState.NOT_VALID_YET_LOCKED
            AccountState.ACTIVE.id -> AccountState.ACTIVE
            AccountState.ACTIVE_LOCKED.id -> AccountState.ACTIVE_LOCKED
            AccountState.DEACTIVATED.id -> AccountState.DEACTIVATED
            AccountState.DEACTIVATED_LOCKED.id -> AccountState.DEACTIVATED_LOCKED
            else -> AccountState.ILLEGAL
        }
}
