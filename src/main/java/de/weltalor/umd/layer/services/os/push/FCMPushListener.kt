/*
 * Receives Firebase Cloud Messaging callbacks. The data map of each incoming message becomes a
 * PushMessage that is handed to GcmMessageProcessor. Each new token triggers the state listener,
 * with this service passed as its callback.
 */
package de.weltalor.umd.layer.services.os.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import de.weltalor.umd.env.message.GcmMessageProcessor
import de.weltalor.umd.env.message.PushMessage
import de.weltalor.umd.framework.core.service.ServiceLocator
import de.weltalor.umd.process.pushupdate.callback.PushReferenceCallback
import de.weltalor.umd.util.Logger

class FCMPushListener : FirebaseMessagingService(), PushReferenceCallback {

    override fun onSuccess() = super.onSuccess()

    override fun onError(errorMessage: String) = super.onError(errorMessage)

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            // Any failure while building or dispatching the message is caught and logged, so a
            // malformed message does not escape the callback.
            val message: PushMessage = PushMessage.Builder(remoteMessage.data).build()

            Logger.verbose("FCMPushListener", "Push message to process: " + message.data.toString())
            // A false result is only logged, and the message is not retried.
            if (!GcmMessageProcessor.getInstance().dispatchMessage(applicationContext, message)) {
                Logger.info("FCMPushListener", "The received push message wasn't processed.")
            }
        } catch (e: Exception) {
            Logger.errorWithThrowable("FCMPushListener", "Unable to process push message.", e)
        }
    }

    override fun onNewToken(token: String) {
        Logger.verbose("FCMPushListener", "A new push token has been created.")
        // The token value itself is not passed on. The state listener receives this object, whose
        // onSuccess and onError use the inherited implementations.
        val stateListener = ServiceLocator.instance.stateListener
        stateListener.onStateChanged(applicationContext, this)
    }
}
