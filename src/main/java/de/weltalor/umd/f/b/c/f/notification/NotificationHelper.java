/*
 * Builds and shows the app's notifications. buildNotification assembles one from a channel type,
 * title, text, icon and tap intent. createPendingIntent supplies intents aimed at a given class.
 * The show methods differ only in kind, and each takes a title and a content string. The interface
 * also has a foreground-notification builder, cancelAll, and hooks for a changed mobile number and
 * for a hint.
 */
package de.weltalor.umd.f.b.c.f.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import de.weltalor.umd.layer.services.os.notifications.NotificationChannelType;

public interface NotificationHelper {

   void handleMobileNumberChanged(Context ctx);

   void cancelAll(Context ctx);

   void showHintNotification(Context ctx);

   void update(Context ctx);

   Notification createForegroundNotification(Context ctx);

   PendingIntent createPendingIntent(Context ctx, Class target);

   void showInfoNotification(Context ctx, String resTitle, String content);

   void showWarningNotification(Context ctx, String resTitle, String content);

   Notification buildNotification(Context ctx, NotificationChannelType type, String title, String text, int notificationIcon, PendingIntent pendingIntent);

   void showAlertNotification(Context ctx, String resTitle, String content);

   void showAccountNotification(Context ctx, String resTitle, String content);

   void showSyncNotification(Context ctx, String resTitle, String content);

   void showErrorNotification(Context ctx, String resTitle, String content);

   void showUpdateNotification(Context ctx, String resTitle, String content);

}
