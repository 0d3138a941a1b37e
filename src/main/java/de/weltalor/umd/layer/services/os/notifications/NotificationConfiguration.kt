package de.weltalor.umd.layer.services.os.notifications

import android.app.PendingIntent

/**
 * Contains the configuration for a notification.
 *
 * This is used to tailor a [NotificationCompat.Builder].
 *
 * @property type defines in which notification channel the notification gets displayed
 * @property iconRes is used as the small icon of the notification
 * @property title is used as text in the header of the message
 * @property message is used when creating the [NotificationCompat.Builder] to set the text content of the
 *           notification text
 * @property isOngoing when this is set to true, the notification is marked as ongoing
 * @property isAutoCancel when this is set to true, the notification is cancelled automatically when the user taps the
 *           message
 * @property intent the intent that is sent when the user taps on the notification text - when null, nothing
 *           happens in this case
 */
class NotificationConfiguration(
    val type: NotificationChannelType,
    val iconRes: Int,
    val title: String,
    val message: String,
    val isOngoing: Boolean,
    val isAutoCancel: Boolean,
    val intent: PendingIntent?
)
