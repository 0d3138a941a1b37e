package de.weltalor.umd.layer.services.os.notifications

/**
 * Contains the channel information that are used to publish
 * notifications to the user.
 *
 * The id of the channel is used in [NotificationManager] to identify
 * certain notification settings as part of the user experience.
 *
 * @property id the id of the channel
 */
enum class NotificationChannelType(
    private val id: String
) {

    /**
     * The default channel.
     */
    DEFAULT("UMD-Default-2"),

    /**
     * The channel for state messages that are published when the application is in foreground.
     */
    SYSTEM_STATE_FOREGROUND("UMD-SystemState-Foreground-2"),

    /**
     * The channel for state messages that are published when the application is in background.
     */
    SYSTEM_STATE_BACKGROUND("UMD-SystemState-Background-2");

    /**
     * @return the channel id
     */
    fun getId(): String {
        // ChannelNotifier registers channels under these ids and deletes the same ids without the
        // "-2" suffix. Changing an id leaves the channel under the old id registered.
        return id
    }
}
