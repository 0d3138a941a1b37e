/*
 * Waits for the result of the functional test by polling the backend for push messages. onCreate
 * posts a PushPoller at once, and it fetches messages with this activity as AccountCallback. A
 * response with a functional test result ends polling and passes the outcome to finishActivity. An
 * empty response or an error schedules another fetch after 15 seconds until three rounds have
 * failed, which counts as a negative result. finishActivity stores the activation and validation
 * state, reports the event, opens the matching result screen and finishes. The shared Handler
 * holds the pending polls and is cleared in onDestroy.
 */
package de.weltalor.umd.layer.app.ui.registration.functionTest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ProgressBar
import de.weltalor.umd.R
import de.weltalor.umd.accessory.sensor.AccessoryCommunicationManager
import de.weltalor.umd.support.response.PushResponse
import de.weltalor.umd.framework.core.service.ServiceLocator as AppServiceLocator
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.core.service.backend.network.callback.AccountCallback
import de.weltalor.umd.layer.app.ui.AbstractActivity
import de.weltalor.umd.layer.model.network.request.BaseRequest
import de.weltalor.umd.layer.model.network.request.GetPushMessagesRequest
import de.weltalor.umd.layer.model.network.response.error.RequestErrorMessages
import de.weltalor.umd.layer.model.push.PushMessageCode
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState
import de.weltalor.umd.layer.model.sharedPreferences.MobileNumberValidationState
import de.weltalor.umd.statehandler.EnvironmentStateEvent
import de.weltalor.umd.statehandler.EnvironmentStateMachine
import de.weltalor.umd.util.Logger

class FunctionTestAwaitingResultActivity : AbstractActivity(), AccountCallback {
    /**
     * The Handler is created during construction on the main thread, so polls posted to it run on
     * the main looper.
     */
    private val pollingHandler: Handler = Handler()
    private lateinit var runnable: PushPoller
    /**
     * Counts failed poll rounds, both error responses and responses without a test result.
     */
    private var numberPolsTried: Int = 0

    /**
     * Writes both states and reports the event before starting the next screen; a negative result
     * also calls onDisconnected2 on the accessory manager.
     */
    private fun finishActivity(result: Boolean) {
        val startNextActivity: Intent
        if (result) {
            ServiceLocator.data.activationState = ActivationState.FUNCTION_TEST_POSITIVE_RESULT
            ServiceLocator.data.mobileNumberValidationState = MobileNumberValidationState.VERIFIED
            EnvironmentStateMachine.instance.reportEvent(this.applicationContext, EnvironmentStateEvent.PHONE_NUMBER_VALIDATED)
            startNextActivity = Intent(this, FunctionTestPositiveResultActivity::class.java)
        } else {
            ServiceLocator.data.activationState = ActivationState.FUNCTION_TEST_NEGATIVE_RESULT
            ServiceLocator.data.mobileNumberValidationState = MobileNumberValidationState.NOT_VERIFIED
            EnvironmentStateMachine.instance.reportEvent(this.applicationContext, EnvironmentStateEvent.PHONE_NUMBER_NOT_VALIDATED)
            AccessoryCommunicationManager.getInstance().onDisconnected2()
            startNextActivity = Intent(this, FunctionTestNegativeResultActivity::class.java)
        }

        this.startActivity(startNextActivity)
        this.finish()
    }

    private fun pollMessages() {
        // Give up after the third attempt, otherwise poll again in 15 seconds
        if (++this.numberPolsTried >= 3) {
            this.finishActivity(false)
        } else {
            this.pollingHandler.postDelayed(
                this.runnable,
                15000L
            )
        }
    }

    /* Implementation of AccountCallback */
    override fun onError(request: BaseRequest, errorResponse: RequestErrorMessages) {
        Logger.error(
            FunctionTestAwaitingResultActivity::class.java.simpleName,
            "Error retrieving the push messages: " + errorResponse.getMessage(this)
        )
        // Errors count toward the same three-round limit as empty responses.
        this@FunctionTestAwaitingResultActivity.pollMessages()
    }

    override fun onPushMessagesReceived(request: GetPushMessagesRequest, response: PushResponse) {
        // retrieve the last messages
        val myAccountID = ServiceLocator.data.accountId
        // Starting at 0 lets the first timed match win, and a later messageTime overrides it, so
        // the newest matching result decides.
        var lastMessageDate: Long = 0
        var result = false
        var functionalTestResultFound = false

        val messages = response.messageList ?: emptyArray()
        for (pushMessage in messages) {
            // Any result message ends the flow, even one for another account; without a usable
            // match for this account, result stays false and the outcome is negative.
            if (pushMessage.messageCode == PushMessageCode.FUNCTIONAL_TEST_RESULT) {
                // Clears any pending poll so no further fetch follows once a result has arrived.
                this.pollingHandler.removeCallbacksAndMessages(null)
                functionalTestResultFound = true

                // Only messages for this account that carry both a success flag and a time can set
                // the result.
                if (myAccountID == pushMessage.accountId) {
                    if (pushMessage.testSuccessful != null &&
                        pushMessage.messageTime != null &&
                        lastMessageDate < pushMessage.messageTime!!
                    ) {
                        lastMessageDate = pushMessage.messageTime!!
                        result = pushMessage.testSuccessful!!
                    }
                }
            }
        }

        if (functionalTestResultFound) {
            this.finishActivity(result)
        } else {
            this.pollMessages()
        }
    }
    /* End of implementation of AccountCallback */

    /* Implementation of AbstractActivity */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.function_test_awaiting_result)
        this.setupToolbar(false)

        val toolbarProgressBar = this.findViewById<ProgressBar>(R.id.toolbar_progress_bar)
        toolbarProgressBar.visibility = View.VISIBLE

        this.runnable = PushPoller(this.applicationContext,this)

        // A delay of 0 starts the first fetch as soon as the main looper is free.
        this.pollingHandler.postDelayed(runnable, 0)
    }

    override fun onDestroy() {
        // Pending polls are dropped before destruction so no fetch is started for a finished
        // screen.
        this.pollingHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
    /* End of implementation of AbstractActivity */

    private class PushPoller constructor(
        private val context: Context,
        private val callback: AccountCallback
    ) : Runnable {

        /**
         * Reads the current account on every run; the outcome comes back through onError or
         * onPushMessagesReceived on the callback.
         */
        override fun run() {
            val account = AppServiceLocator.instance.accountRepository.account
            ServiceLocator.settingsService.fetchPushMessages(account, context, callback)
        }
    }
}
