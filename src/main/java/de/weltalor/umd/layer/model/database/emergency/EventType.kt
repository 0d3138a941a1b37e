package de.weltalor.umd.layer.model.database.emergency

/**
 * The id is private, so only this enum reads it; ILLEGAL(-1) lies outside the real types 0..3.
 */
enum class EventType(private val id: Int) {
    ILLEGAL(-1),
    TEST(0),
    EMERGENCY(1),
    CRASH(2),
    BREAKDOWN(3);
}
