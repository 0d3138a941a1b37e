/*
 * Runs the function test as a started, unbound service. ACTION_START puts it in the foreground
 * with a notification and marks it running. ACTION_MONITOR checks on a background coroutine
 * whether the data repository holds data and opens the awaiting-result or the negative-result
 * screen as a fresh task. It then stops itself and clears the flag. The companion's running flag
 * is shared across the process and read by the calling screen.
 */
package de.weltalor.umd.layer.app.ui.registration.functionTest

import android.app.Service
import android.content.Intent
import android.os.IBinder
import de.weltalor.umd.framework.core.service.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FunctionTestCallService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        when (intent.action) {
            ACTION_START -> {
                startForeground(NOTIFICATION_ID, ServiceLocator.instance.notificationHelper.createForegroundNotification(applicationContext))
                running = true
            }
            ACTION_MONITOR -> {
                running = true
                // Runs off the main thread, so the hasData lookup does not block onStartCommand.
                CoroutineScope(Dispatchers.Default).launch {
                    val target = if (ServiceLocator.instance.dataRepository.hasData(applicationContext)) {
                        Intent(applicationContext, FunctionTestAwaitingResultActivity::class.java)
                    } else {
                        Intent(applicationContext, FunctionTestNegativeResultActivity::class.java)
                    }
                    target.run {
                        // A non-activity context needs NEW_TASK to start an activity, and
                        // CLEAR_TASK drops the screens already in that task.
                        this.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    startActivity(target)

                    stopSelf()
                    running = false
                }
            }
        }

        // Any other action is ignored, and the system will not restart the service by itself after
        // it is killed.
        return START_NOT_STICKY
    }

    companion object {

        private const val ACTION_START = "FunctionTestCallService.action.start"
        private const val ACTION_MONITOR = "FunctionTestCallService.action.monitor"
        private const val NOTIFICATION_ID = 1337
        private var running = false

        fun isRunning(): Boolean {
            return running
        }

        fun setRunning(value: Boolean) {
            running = value
        }
    }
}
