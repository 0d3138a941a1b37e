package de.weltalor.umd.os

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import de.weltalor.umd.ble.scan21.BluetoothOsServiceApi21
import de.weltalor.umd.ble.scan27.BluetoothOsServiceApi27
import de.weltalor.umd.f.b.b.bluetooth.BluetoothOsService
import de.weltalor.umd.f.b.b.bluetooth.le.LeBluetoothService18
import de.weltalor.umd.f.b.b.c.preferences.SharedPreferencesProvider
import de.weltalor.umd.layer.services.os.push.PushListener
import de.weltalor.umd.util.Logger

/**
 * Hands out the operating-system services that differ by platform: the Bluetooth LE access for
 * the running API level, the shared preferences and the push (FCM) token.
 */
object BluetoothFactory {

    /**
     * Created on first use: API 27+ scans filtered by the sensor service UUID, API 21+ unfiltered,
     * older devices use the API 18 LE scan.
     */
    private val osService: BluetoothOsService by lazy {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 -> BluetoothOsServiceApi27()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> BluetoothOsServiceApi21()
            else -> LeBluetoothService18()
        }
    }

    private val pushService = PushService()

    /**
     * Every name is a private preferences file of the app.
     */
    @JvmStatic
    val sharedPreferencesProvider: SharedPreferencesProvider = object : SharedPreferencesProvider {
        override fun getSharedPreferences(cxt: Context, accountSid: String): SharedPreferences =
            cxt.getSharedPreferences(accountSid, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getBluetoothOsService(): BluetoothOsService {
        return osService
    }

    @JvmStatic
    fun pushService(): PushService {
        return pushService
    }

    /**
     * Push reference (FCM registration token) of this installation.
     */
    class PushService {

        /**
         * Asks Firebase Messaging for the token and hands it to the listener's
         * onMessageReceived, on the main thread. If no token can be had, the listener gets an
         * empty string, which the callers treat as "no reference".
         */
        fun fetchPushReference(context: Context, listener: PushListener) {
            try {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    val token = if (task.isSuccessful) task.result else null
                    if (token == null) {
                        Logger.info("PushService", "Unable to fetch the push reference: " + task.exception?.message)
                    }
                    listener.onMessageReceived(token ?: "")
                }
            } catch (e: Exception) {
                // Firebase is not set up (no FirebaseApp): there is no reference.
                Logger.errorWithThrowable("PushService", "Unable to fetch the push reference: " + e.message, e)
                listener.onMessageReceived("")
            }
        }
    }
}
