/*
 * Builds every notification through ServiceLocator.deviceService.createNotificationBuilder from a
 * NotificationConfiguration, always on the DEFAULT channel except in buildNotification, where the
 * caller picks the channel. The show methods post right away under fixed ids that differ from one
 * another, so posting again with the same id replaces that earlier notification and leaves the
 * others in place. Most of them open OverviewActivity on tap through createPendingIntent, which
 * rebuilds the parent back stack. createForegroundNotification and buildNotification return
 * ongoing notifications that the caller must post, and cancelAll removes only the mobile-number
 * notification.
 */
package de.weltalor.umd.f.b.c.f.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.TaskStackBuilder

import de.weltalor.umd.R
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestCallingActivity
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestStartActivity
import de.weltalor.umd.layer.services.os.notifications.NotificationChannelType
import de.weltalor.umd.layer.services.os.notifications.NotificationConfiguration

/**
 * A notification service implementation that builds, shows and cancels the app's notifications.
 */
class NotificationService : NotificationHelper {

    // Notification information.
    private val iconWarning  = R.drawable.ic_action_notification_warning
    /**
     * General information icon, used by the hint, registration, foreground, mobile-number, warning
     * and alert notifications.
     */
    private val iconInfo     = R.drawable.ic_action_notification_general_information
    /**
     * Account icon, shared by the info, account and update notifications.
     */
    private val iconAccount  = R.drawable.ic_action_notification_account_information

    /**
     * Cancels only id 81, the id handleMobileNumberChanged posts under. No other notification from this class
     * is removed here.
     */
    override fun cancelAll(context: Context) = ServiceLocator.deviceService.cancelNotification(context, 81)

    /**
     * Posts the missing-permission hint under id 30, so repeated calls replace one notification
     * instead of stacking; auto-cancel removes it once it is tapped.
     */
    override fun showHintNotification(context: Context) {

        val notificationBuilder = ServiceLocator.deviceService.createNotificationBuilder(context, NotificationConfiguration(
            type         = NotificationChannelType.DEFAULT,
            iconRes      = iconInfo,
            title        = context.getString(R.string.notification_missing_permission_header),
            message      = context.getString(R.string.notification_missing_permission_text),
            isOngoing    = false,
            isAutoCancel = true,
            intent       = createPendingIntent(context = context, activity = OverviewActivity::class.java)))

        ServiceLocator.deviceService.showNotification(context, 30, notificationBuilder.build())
    }

    /**
     * Posts the registration-success texts under id 85 with the same tap target and behaviour as
     * the hint notification.
     */
    override fun update(context: Context) {

        val notificationBuilder = ServiceLocator.deviceService.createNotificationBuilder(context, NotificationConfiguration(
            type         = NotificationChannelType.DEFAULT,
            iconRes      = iconInfo,
            title        = context.getString(R.string.sensor_registration_header),
            message      = context.getString(R.string.sensor_registration_successful),
            isOngoing    = false,
            isAutoCancel = true,
            intent       = createPendingIntent(context = context, activity = OverviewActivity::class.java)))

        ServiceLocator.deviceService.showNotification(context, 85, notificationBuilder.build())
    }

    /**
     * Creates and builds a new foreground service notification.
     *
     * @param context The application context.
     * @return The built notification for starting a foreground service.
     */
    override fun createForegroundNotification(context: Context): Notification = run {

        // CLEAR_TASK together with NEW_TASK makes FunctionTestCallingActivity the root of a fresh
        // task; NEW_TASK is needed because the context may not be an activity.
        val intent = Intent(context, FunctionTestCallingActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK }
        // Request code 0 with an equivalent intent returns the same PendingIntent on later calls;
        // FLAG_IMMUTABLE is required when targeting Android 12 or newer.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        // Ongoing and not auto-cancelled, so the user cannot swipe it away or dismiss it by
        // tapping; it is built and returned but not posted here.
        ServiceLocator.deviceService.createNotificationBuilder(context, NotificationConfiguration(
            type         = NotificationChannelType.DEFAULT,
            iconRes      = iconInfo,
            title        = context.getString(R.string.function_test_call_in_progress_activity_header),
            message      = context.getString(R.string.function_test_call_in_progress_activity_information),
            isOngoing    = true,
            isAutoCancel = false,
            intent       = pendingIntent)).build()
    }

    /**
     * Creates a pending intent for the given parent activity for notification tap events.
     *
     * @param context The application context.
     * @param activity The activity that should be executed on notification tap.
     * @return The pending intent.
     */
    override fun createPendingIntent(context: Context, activity: Class<*>): PendingIntent {

        // Only the activity class is set, so PendingIntents for the same class compare as equal,
        // and with request code 0 the call updates the existing one.
        val resultIntent = Intent(context, activity)
        // The parent activities declared for the target are placed below it, so Back from a tapped
        // notification walks up to them instead of leaving the app.
        val stackBuilder = TaskStackBuilder.create(context).apply {
            // Adds the Intent together with its parent back stack
            addNextIntentWithParentStack(resultIntent)
        }
        // Gets a PendingIntent containing the entire back stack
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)!!
    }

    /**
     * Builds and posts in one expression; unlike the other show methods, a tap opens
     * FunctionTestStartActivity rather than the overview.
     */
    override fun handleMobileNumberChanged(context: Context) = ServiceLocator.deviceService.createNotificationBuilder(context, NotificationConfiguration(
        type         = NotificationChannelType.DEFAULT,
        iconRes      = iconInfo,
        title        = context.getString(R.string.mobile_number_changed_header),
        message      = context.getString(R.string.mobile_number_changed_text),
        isOngoing    = false,
        isAutoCancel = true,
        intent       = createPendingIntent(context = context, activity = FunctionTestStartActivity::class.java))).build()
        .run {
            // Id 81 is the one cancelAll removes, so the two must stay in step if either changes.
            ServiceLocator.deviceService.showNotification(context, 81, this)
        }

    /**
     * Shows caller-supplied texts with the account icon under id 22.
     */
    override fun showInfoNotification(context: Context, header: String, text: String) {

        val notificationBuilder = ServiceLocator.deviceService.createNotificationBuilder(context, NotificationConfiguration(
            type         = NotificationChannelType.DEFAULT,
            iconRes      = iconAccount,
            title        = header,
            message      = text,
            isOngoing    = false,
            isAutoCancel = true,
            intent       = createPendingIntent(context = context, activity = OverviewActivity::class.java)))

        ServiceLocator.deviceService.showNotification(context, 22, notificationBuilder.build())
    }

    /**
     * Uses the information icon, not iconWarning, and id 83, separate from the alert (82) and
     * error (99) ids.
     */
    override fun showWarningNotification(context: Context, header: String, text: String) {

        val notificationBuilder = ServiceLocator.deviceService.createNotificationBuilder(context, NotificationConfiguration(
            type         = NotificationChannelType.DEFAULT,
            iconRes      = iconInfo,
            title        = header,
            message      = text,
            isOngoing    = false,
            isAutoCancel = true,
            intent       = createPendingIntent(context = context, activity = OverviewActivity::class.java)))

        ServiceLocator.deviceService.showNotification(context, 83, notificationBuilder.build())
    }

    /**
     * Builds an ongoing notification with the given channel, texts, icon and intent.
     *
     * @param context The application context.
     * @param channelType The notification channel type to determine the configuration of this notification.
     * @param header The notification's header.
     * @param text The notification's text.
     * @param iconId The notification's small icon.
     * @param pendingIntent The intent to get activated if the notification is tapped.
     */
    override fun buildNotification(context: Context, channelType: NotificationChannelType, header: String, text: String, iconId: Int, pendingIntent: PendingIntent): Notification {

        // The channel comes from the caller, so the importance and sound depend on that channel's
        // configuration, not on this method.
        val notificationBuilder = ServiceLocator.deviceService.createNotificationBuilder(context, NotificationConfiguration(
            type         = channelType,
            iconRes      = iconId,
            title        = header,
            message      = text,
            isOngoing    = true,
            isAutoCancel = false,
            intent       = pendingIntent))

        // Assigning flags replaces every flag the builder set with exactly these three instead of
        // adding them.
        return notificationBuilder.build().apply {
            // FLAG_NO_CLEAR keeps the notification through "clear all", and FLAG_ONGOING_EVENT
            // keeps it from being swiped away, matching isOngoing above.
            flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR or Notification.FLAG_FOREGROUND_SERVICE
        }
    }

    /**
     * Posted under id 82, so a new alert replaces the previous alert but no other notification.
     */
    override fun showAlertNotification(context: Context, header: String, text: String) {

        val notificationBuilder = ServiceLocator.deviceService.createNotificationBuilder(context, NotificationConfiguration(
            type         = NotificationChannelType.DEFAULT,
            iconRes      = iconInfo,
            title        = header,
            message      = text,
            isOngoing    = false,
            isAutoCancel = true,
            intent       = createPendingIntent(context = context, activity = OverviewActivity::class.java)))

        ServiceLocator.deviceService.showNotification(context, 82, notificationBuilder.build())
    }

    /**
     * Account notifications use id 20, next to the update (21) and info (22) ids that share this
     * icon.
     */
    override fun showAccountNotification(context: Context, header: String, text: String) {

        val notificationBuilder = ServiceLocator.deviceService.createNotificationBuilder(context, NotificationConfiguration(
            type         = NotificationChannelType.DEFAULT,
            iconRes      = iconAccount,
            title        = header,
            message      = text,
            isOngoing    = false,
            isAutoCancel = true,
            intent       = createPendingIntent(context = context, activity = OverviewActivity::class.java)))

        ServiceLocator.deviceService.showNotification(context, 20, notificationBuilder.build())
    }

    /**
     * Sync messages use the warning icon and id 90, so a newer sync status replaces the older one.
     */
    override fun showSyncNotification(context: Context, header: String, text: String) {

        val notificationBuilder = ServiceLocator.deviceService.createNotificationBuilder(context, NotificationConfiguration(
            type         = NotificationChannelType.DEFAULT,
            iconRes      = iconWarning,
            title        = header,
            message      = text,
            isOngoing    = false,
            isAutoCancel = true,
            intent       = createPendingIntent(context = context, activity = OverviewActivity::class.java)))

        ServiceLocator.deviceService.showNotification(context, 90, notificationBuilder.build())
    }

    /**
     * Errors use id 99 with the warning icon; an auto-cancelled error disappears once tapped.
     */
    override fun showErrorNotification(context: Context, header: String, text: String) {

        val notificationBuilder = ServiceLocator.deviceService.createNotificationBuilder(context, NotificationConfiguration(
            type         = NotificationChannelType.DEFAULT,
            iconRes      = iconWarning,
            title        = header,
            message      = text,
            isOngoing    = false,
            isAutoCancel = true,
            intent       = createPendingIntent(context = context, activity = OverviewActivity::class.java)))

        ServiceLocator.deviceService.showNotification(context, 99, notificationBuilder.build())
    }

    /**
     * Update messages use the account icon and id 21, and like the other show methods they open
     * the overview on tap.
     */
    override fun showUpdateNotification(context: Context, header: String, text: String) {

        val notificationBuilder = ServiceLocator.deviceService.createNotificationBuilder(context, NotificationConfiguration(
            type         = NotificationChannelType.DEFAULT,
            iconRes      = iconAccount,
            title        = header,
            message      = text,
            isOngoing    = false,
            isAutoCancel = true,
            intent       = createPendingIntent(context = context, activity = OverviewActivity::class.java)))

        ServiceLocator.deviceService.showNotification(context, 21, notificationBuilder.build())
    }
}
