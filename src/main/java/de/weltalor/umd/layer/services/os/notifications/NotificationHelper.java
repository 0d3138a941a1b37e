/*
 * Declares the notification operations: building a NotificationCompat builder from a
 * configuration, and showing or cancelling a notification by its integer ID.
 */
package de.weltalor.umd.layer.services.os.notifications;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public interface NotificationHelper {

    NotificationCompat.Builder createBuilder(Context context, NotificationConfiguration configuration);

    void cancel(Context context, int notificationId);

    void show(Context context, int notificationId, Notification notification);

}
