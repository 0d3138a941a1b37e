package de.weltalor.umd.layer.services.os.notifications.legacy

import android.content.Context
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import de.weltalor.umd.layer.services.os.notifications.AbstractNotifier
import de.weltalor.umd.layer.services.os.notifications.NotificationChannelType
import de.weltalor.umd.layer.services.os.notifications.NotificationConfiguration

/**
 * A notifier that builds notifications without notification channels.
 */
@RequiresApi(18)
class LegacyNotifier : AbstractNotifier() {

    override fun createBuilder(
        context: Context,
        notificationConfiguration: NotificationConfiguration
    ): NotificationCompat.Builder {
        // Below API 26 the builder does not use the channel id, so a fixed value is passed and the
        // channel type matters only for the defaults below.
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, "ignore")
            .setSmallIcon(notificationConfiguration.notificationId)
            .setContentTitle(notificationConfiguration.headerText)
            .setContentText(notificationConfiguration.contentText)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(notificationConfiguration.contentText))
            .setOngoing(notificationConfiguration.ongoing)
            .setAutoCancel(notificationConfiguration.autoCancel)
            .setContentIntent(notificationConfiguration.contentIntent)

        // Both channel types get no default sound, vibration or lights, like the silent channels
        // that ChannelNotifier creates.
        if (notificationConfiguration.channelType == NotificationChannelType.SYSTEM_STATE_BACKGROUND) {
            builder.setDefaults(0)
        } else {
            builder.setDefaults(0)
        }

        return builder
    }

}
