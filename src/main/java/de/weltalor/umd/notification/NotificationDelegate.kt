/*
 * Implements NotificationApi by forwarding each call unchanged to
 * ServiceLocator.notificationService, which cancels or shows a notification by id and creates
 * builders from a NotificationConfiguration. The class holds no state; the service looked up at
 * call time does all the work.
 */
package de.weltalor.umd.notification

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.layer.services.os.notifications.NotificationConfiguration

internal class NotificationDelegate: NotificationApi {

    override fun cancelNotification(context: Context, id: Int) {
        ServiceLocator.notificationService.cancel(context, id)
    }

    override fun showNotification(context: Context, id: Int, notification: Notification) {
        ServiceLocator.notificationService.show(context, id, notification)
    }

    override fun createNotificationBuilder(context: Context, notificationConfiguration: NotificationConfiguration): NotificationCompat.Builder {
        return ServiceLocator.notificationService.createBuilder(context, notificationConfiguration)
    }

}
