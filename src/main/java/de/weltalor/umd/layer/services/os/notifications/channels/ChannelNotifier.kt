/*
 * Builds notifications for API 26 and later, where every notification must name a channel. Each
 * call to createBuilder deletes the channels under the older ids and registers the three current
 * channels from string resources. Only then does it create a builder bound to the channel for the
 * configuration's type, so that channel exists before the inherited show posts the notification.
 * The two state channels have identical settings. The default channel differs from them by using
 * low importance and by allowing a badge and lights.
 */
package de.weltalor.umd.layer.services.os.notifications.channels

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import de.weltalor.umd.R
import de.weltalor.umd.layer.services.os.notifications.AbstractNotifier
import de.weltalor.umd.layer.services.os.notifications.NotificationChannelType
import de.weltalor.umd.layer.services.os.notifications.NotificationConfiguration

/**
 * A notifier that works with message channels, introduced with API 26.
 */
@RequiresApi(26)
class ChannelNotifier : AbstractNotifier() {

    /**
     * Creates the default notification channel.
     */
    private fun createDefaultChannel(context: Context): NotificationChannel {
        // The name and description are the text the user sees for this channel in the system
        // notification settings.
        val channelName = context.getString(R.string.notification_default_channel_name)
        val channelDescription = context.getString(R.string.notification_default_channel_description)

        // Low importance lets the notification appear without sound and without popping up over
        // other apps.
        val notificationChannel = NotificationChannel(
            NotificationChannelType.DEFAULT.getId(),
            channelName,
            NotificationManager.IMPORTANCE_LOW
        )
        notificationChannel.description = channelDescription
        notificationChannel.setShowBadge(true)
        notificationChannel.enableLights(true)
        notificationChannel.enableVibration(false)
        // A null sound keeps the channel silent, and with vibration also off, none of these
        // channels alerts the user audibly.
        notificationChannel.setSound(null, null)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        return notificationChannel
    }

    /**
     * Creates the notification channel for background state information.
     */
    private fun createBackgroundChannel(context: Context): NotificationChannel {
        val channelName = context.getString(R.string.notification_system_state_background_channel_name)
        val channelDescription = context.getString(R.string.notification_system_state_background_channel_description)

        // Default importance would normally play a sound, but the sound is removed below, so these
        // notifications stay silent.
        val notificationChannel = NotificationChannel(
            NotificationChannelType.SYSTEM_STATE_BACKGROUND.getId(),
            channelName,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        notificationChannel.description = channelDescription
        notificationChannel.setShowBadge(false)
        notificationChannel.enableLights(false)
        notificationChannel.enableVibration(false)
        notificationChannel.setSound(null, null)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        return notificationChannel
    }

    /**
     * Creates the notification channel for foreground state information.
     */
    private fun createForegroundChannel(context: Context): NotificationChannel {
        val channelName = context.getString(R.string.notification_system_state_foreground_channel_name)
        val channelDescription = context.getString(R.string.notification_system_state_foreground_channel_description)

        val notificationChannel = NotificationChannel(
            NotificationChannelType.SYSTEM_STATE_FOREGROUND.getId(),
            channelName,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        notificationChannel.description = channelDescription
        notificationChannel.setShowBadge(false)
        notificationChannel.enableLights(false)
        notificationChannel.enableVibration(false)
        notificationChannel.setSound(null, null)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        return notificationChannel
    }

    override fun createBuilder(
        context: Context,
        notificationConfiguration: NotificationConfiguration
    ): NotificationCompat.Builder {
        val notificationManager = context.getSystemService(NotificationManager::class.java)

        // Remove the channels with the previous ids
        notificationManager.deleteNotificationChannel("UMD-Default")
        // This runs on every call to createBuilder. An app cannot change a channel's importance or
        // sound once the channel exists, so the channels live under new ids, and the old ids are
        // removed so they no longer appear in the settings.
        notificationManager.deleteNotificationChannel("UMD-SystemState-Foreground")
        notificationManager.deleteNotificationChannel("UMD-SystemState-Background")

        // Creating a channel whose id already exists keeps any settings the user has changed and
        // only updates the name and description, so repeated calls do not reset those settings.
        notificationManager.createNotificationChannel(createDefaultChannel(context))
        notificationManager.createNotificationChannel(createForegroundChannel(context))
        notificationManager.createNotificationChannel(createBackgroundChannel(context))

        // The id must match one of the channels registered above; for example,
        // SYSTEM_STATE_BACKGROUND selects the channel from createBackgroundChannel. The message is
        // set both as content text and as BigTextStyle text, so the collapsed view shows it on one
        // line and the expanded view shows it in full. A null intent leaves a tap without any
        // action.
        val builder = NotificationCompat.Builder(context, notificationConfiguration.type.getId())
            .setSmallIcon(notificationConfiguration.iconRes)
            .setContentTitle(notificationConfiguration.title)
            .setContentText(notificationConfiguration.message)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(notificationConfiguration.message))
            .setOngoing(notificationConfiguration.isOngoing)
            .setAutoCancel(notificationConfiguration.isAutoCancel)
            .setContentIntent(notificationConfiguration.intent)

        // The builder is returned unbuilt, so the caller can still adjust it before calling build.
        return builder
    }

}
