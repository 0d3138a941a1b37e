/*
 * Declares three steps a notification goes through: a builder made from a
 * NotificationConfiguration, showing the built Notification under an id, and cancelling by an id,
 * which showNotification and cancelNotification both take.
 */
package de.weltalor.umd.notification

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat
import de.weltalor.umd.layer.services.os.notifications.NotificationConfiguration

/**
 * Shows, cancels and builds notifications (held by core.ServiceLocator.deviceService).
 */
interface NotificationApi {

    fun cancelNotification(context: Context, id: Int)

    fun showNotification(context: Context, id: Int, notification: Notification)

    fun createNotificationBuilder(context: Context, notificationConfiguration: NotificationConfiguration): NotificationCompat.Builder
}
