package de.weltalor.umd.f.b.c.d.data

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.core.service.backend.network.callback.SendFunctionTestMessageCallback
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestCallService
import de.weltalor.umd.layer.model.database.emergency.EventType
import de.weltalor.umd.layer.model.network.request.SendFunctionTestEmergencyMessageRequest
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState
import de.weltalor.umd.layer.model.sharedPreferences.MobileNumberValidationState
import de.weltalor.umd.util.Logger

import java.io.UnsupportedEncodingException

/**
 * A basic implementation for invoking and processing function test calls.
 */
class FunctionTestProcessService : DataRepository {

    /**
     * Starts the function test call service and marks the function test call as in progress.
     */
    @Throws(UnsupportedEncodingException::class)
    override fun startTestCall(applicationContext: Context) {

        // Start the foreground service responsible for the call and monitor its state.
        val callServiceIntent = Intent(applicationContext, FunctionTestCallService::class.java).apply { action = "FunctionTestCallService.action.start" }
        // The start command must go before the monitor command. Both reach the same service as
        // separate start requests built from one intent, with only the action changed in between.
        ContextCompat.startForegroundService(applicationContext, callServiceIntent)
        callServiceIntent.action = "FunctionTestCallService.action.monitor"
        ContextCompat.startForegroundService(applicationContext, callServiceIntent)

        // Inform the storage service about the started call and update the activation state.
        ServiceLocator.storageService.sendTestCall(applicationContext)
        // The in-progress state is written only after the storage service has been told the call
        // started.
        ServiceLocator.data.saveActivationState(ActivationState.FUNCTION_TEST_CALL_IN_PROGRESS)
    }

    /**
     * Waits for the outgoing call to end and checks if the call lasted longer than 8 seconds.
     *
     * All information of this function test is extracted from the system telephony manager, which
     * only provides the call state.
     */
    override fun hasData(applicationContext: Context): Boolean {

        val telephones = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Duration counts from entry into this method, not from the first OFFHOOK reading. It
        // therefore includes time before the call connects. It is measured on the clock the poll
        // below sleeps on (SystemClock), not on the wall clock, which may be set meanwhile.
        val startTime = SystemClock.elapsedRealtime()

        // The function test call must be over before 1 minute.
        var callStarted = false
        // Polls for at most 60 seconds. The loop ends early only when IDLE follows an OFFHOOK
        // already seen, so an idle state before the call begins is ignored.
        while ((SystemClock.elapsedRealtime() - startTime) < 60_000)  {

            // With a one-second poll, the end of a call is noticed up to a second late. Example: a
            // call ending 8.3 s after entry is first read as IDLE at about 9 s, giving a duration
            // near 9000 ms, which counts as valid.
            SystemClock.sleep(1_000)

            // Use the call state to decide whether making the call has started or already finished.
            if (telephones.callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (!callStarted) Logger.verbose("FunctionTestProcessService", "CALL-STATE: OFFHOOK")
                callStarted = true
            } else if (callStarted && (telephones.callState == TelephonyManager.CALL_STATE_IDLE)) {
                Logger.verbose("FunctionTestProcessService", "CALL-STATE: IDLE")
                break
            }
        }

        val endTime  = SystemClock.elapsedRealtime()
        val duration = endTime - startTime

        // The function test call is only valid if it went off-hook and lasted longer than 8 seconds.
        val isValid = callStarted && duration > 8000 && startTime > 0
        if (isValid) {
            Logger.verbose("FunctionTestProcessService", "Function test call lasted $duration ms and is valid.")
            ServiceLocator.data.saveActivationState(ActivationState.FUNCTION_TEST_AWAITING_RESULT)
        } else {
            Logger.verbose("FunctionTestProcessService", "Function test call lasted $duration ms and is NOT valid.")
            // On failure, the validation timestamp and NOT_VERIFIED are stored before the negative
            // activation state, so the activation state changes last.
            ServiceLocator.data.validationTimestamp = System.currentTimeMillis()
            ServiceLocator.data.mobileNumberValidationState = MobileNumberValidationState.NOT_VERIFIED
            ServiceLocator.data.saveActivationState(ActivationState.FUNCTION_TEST_NEGATIVE_RESULT)
        }

        return isValid
    }

    /**
     * Sends a test emergency message for the function test.
     */
    override fun requestTestCall(applicationContext: Context, callback: SendFunctionTestMessageCallback) {

        val accountId = ServiceLocator.data.accountId
        val securityToken = ServiceLocator.data.securityToken
        val currentTimestamp = System.currentTimeMillis()
        val networkClass = ServiceLocator.storageService.getNetworkClass(applicationContext)
        // Both timestamp fields get the same value. networkClassName is derived from networkClass,
        // so the two always agree.
        val functionTestData = SendFunctionTestEmergencyMessageRequest(accountId, securityToken, false, EventType.TEST, currentTimestamp, currentTimestamp, 62, networkClass = networkClass, networkClassName = networkClass.name)

        ServiceLocator.network.sendFunctionTestMessage(functionTestData, applicationContext, callback)
    }
}
