package de.weltalor.umd.layer.model.database.emergency

/**
 * ILLEGAL(-1) lies outside the real types 0..3; NONE marks "no event type" (never stored, the
 * emergency event builder turns it into null).
 */
enum class EventType(val id: Int) {
    ILLEGAL(-1),
    TEST(0),
    EMERGENCY(1),
    CRASH(2),
    BREAKDOWN(3),
    NONE(4);

    fun getValue(): Int = id

    /**
     * The integer value, as put into intent extras.
     */
    fun valueOf(): Int = id

    companion object {
        /**
         * @return the type with the given value, null if the value is not recognized
         */
        @JvmStatic
        fun fromValue(value: Int): EventType? = values().firstOrNull { it.id == value }

        @JvmStatic
        fun fromId(id: Int): EventType? = fromValue(id)
    }
}
