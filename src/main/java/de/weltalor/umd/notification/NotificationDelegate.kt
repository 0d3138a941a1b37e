package de.weltalor.umd.notification

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat
import de.weltalor.umd.framework.core.platform.ServiceLocator
import de.weltalor.umd.layer.services.os.notifications.NotificationConfiguration

/**
 * Forwards each NotificationApi call unchanged to the notification service, which is looked up
 * from ServiceLocator again on every call.
 */
internal class NotificationDelegate: NotificationApi {

    override fun cancelNotification(context: Context, id: Int) {
        ServiceLocator.getNotificationService().cancelNotification(context, id)
    }

    override fun showNotification(context: Context, id: Int, notification: Notification) {
        ServiceLocator.getNotificationService().showNotification(context, id, notification)
    }

    override fun createNotificationBuilder(context: Context, notificationConfiguration: NotificationConfiguration): NotificationCompat.Builder {
        return ServiceLocator.getNotificationService().createNotificationBuilder(context, notificationConfiguration)
    }

}
