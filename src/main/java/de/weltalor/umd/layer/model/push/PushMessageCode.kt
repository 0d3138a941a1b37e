package de.weltalor.umd.layer.model.push

import com.google.gson.annotations.SerializedName

enum class PushMessageCode(val id: Int) {
    @SerializedName("-1")
    UNKNOWN(-1),

    @SerializedName("0")
    RELOAD_FROM_SERVER(0),

    @SerializedName("1")
    NEW_VERSION(1),

    @SerializedName("2")
    FUNCTIONAL_TEST_RESULT(2),

    @SerializedName("3")
    GUEST_ACCOUNT_DELETED(3),

    @SerializedName("4")
    ACCOUNT_LOCKED(4),

    @SerializedName("5")
    ACCOUNT_UNLOCKED(5),

    @SerializedName("6")
    ACCOUNT_DEACTIVATED(6),

    @SerializedName("7")
    NEW_CAR_LICENSE_PLATE(7),

    @SerializedName("8")
    GENERAL_ANNOUNCEMENT(8),

    /**
     * Announcement shown at once on arrival (push channel only); its number is not fixed by the
     * backend documents, 9 follows the listed codes.
     */
    @SerializedName("9")
    DIRECT_ANNOUNCEMENT(9);

    companion object {
        /**
         * The code with the given number, UNKNOWN for any number not listed.
         */
        @JvmStatic
        fun fromValue(value: Int): PushMessageCode = values().firstOrNull { it.id == value } ?: UNKNOWN
    }
}
