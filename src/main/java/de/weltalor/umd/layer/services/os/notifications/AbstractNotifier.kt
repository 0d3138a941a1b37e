/*
 * Posts and removes notifications by id through NotificationManagerCompat, and leaves the building
 * of each notification to the subclasses' createBuilder.
 */
package de.weltalor.umd.layer.services.os.notifications

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * Common implementation for a notifier (the publisher of notifications).
 */
abstract class AbstractNotifier : NotificationHelper {

    private fun getNotificationManager(context: Context): NotificationManagerCompat {
        return NotificationManagerCompat.from(context)
    }

    override fun cancel(context: Context, notificationId: Int) {
        getNotificationManager(context).cancel(notificationId)
    }

    override fun show(context: Context, notificationId: Int, notification: Notification) {
        // Posting again with an id that is already shown replaces that notification instead of
        // adding a second one.
        getNotificationManager(context).notify(notificationId, notification)
    }
}
