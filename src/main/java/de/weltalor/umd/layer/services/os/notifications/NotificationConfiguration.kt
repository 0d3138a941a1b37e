package de.weltalor.umd.layer.services.os.notifications

import android.app.PendingIntent

/**
 * Contains the configuration for a notification.
 *
 * This is used to tailor a [NotificationCompat.Builder].
 *
 * @property channelType defines in which notification channel the notification gets displayed
 * @property notificationId is used as the small icon of the notification
 * @property headerText is used as text in the header of the message
 * @property contentText is used when creating the [NotificationCompat.Builder] to set the text content of the
 *           notification text
 * @property ongoing when this is set to true, the notification is marked as ongoing
 * @property autoCancel when this is set to true, the notification is cancelled automatically when the user taps the
 *           message
 * @property contentIntent the intent that is sent when the user taps on the notification text - when null, nothing
 *           happens in this case
 */
class NotificationConfiguration(
    val channelType: NotificationChannelType,
    val notificationId: Int,
    val headerText: String,
    val contentText: String,
    val ongoing: Boolean,
    val autoCancel: Boolean,
    val contentIntent: PendingIntent?
)
