package de.weltalor.umd.layer.model.database.account

/**
 * An account can be in different states of activation. The state ids are bit flags and are stored
 * as integer within the database, so that the LOCKED flag can be combined with the other states.
 *
 * ILLEGAL = -1 marks ids that match no known state.
 */
enum class AccountState( val id: Int) {
    /**
     * isValid treats ILLEGAL as locked, since -1 has every bit set: -1 and 1 = 1.
     */
    ILLEGAL( -1),
    /**
     * LOCKED is the lowest bit, and each *_LOCKED id is its base id with that bit set, e.g. ACTIVE
     * 0x80 or 0x01 = 0x81.
     */
    LOCKED( 0x00000001),
    IN_REGISTRATION( 0x00000002),
    IN_REGISTRATION_LOCKED( 0x00000003),
    NOT_VALID_YET( 0x00000008),
    NOT_VALID_YET_LOCKED( 0x00000009),
    ACTIVE( 0x00000080),
    ACTIVE_LOCKED( 0x00000081),
    DEACTIVATED( 0x00000400),
    DEACTIVATED_LOCKED( 0x00000401)
}
