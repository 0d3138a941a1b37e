/*
 * Builds notifications for systems without notification channels. It fills the builder from the
 * configuration in the same way as the channel notifier, then clears the default alerts.
 */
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
        // The channel id argument has no effect below API 26, so a fixed string is passed. The
        // configured type matters only in the check below.
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, "ignore")
            .setSmallIcon(notificationConfiguration.iconRes)
            .setContentTitle(notificationConfiguration.title)
            .setContentText(notificationConfiguration.message)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(notificationConfiguration.message))
            .setOngoing(notificationConfiguration.isOngoing)
            .setAutoCancel(notificationConfiguration.isAutoCancel)
            .setContentIntent(notificationConfiguration.intent)

        // Both branches call setDefaults(0), so no type uses the default sound, vibration or
        // light, which matches the silent channels on newer systems.
        if (notificationConfiguration.type == NotificationChannelType.SYSTEM_STATE_BACKGROUND) {
            builder.setDefaults(0)
        } else {
            builder.setDefaults(0)
        }

        return builder
    }

}
