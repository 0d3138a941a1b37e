/*
 * Shows the call-in-progress screen with the toolbar progress bar visible. If
 * FunctionTestCallService is not marked running when the screen is created, it stores a negative
 * function-test result as the activation state and replaces the task with the negative-result
 * screen.
 */
package de.weltalor.umd.layer.app.ui.registration.functionTest

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import de.weltalor.umd.R
import de.weltalor.umd.core.ServiceLocator as CoreServiceLocator
import de.weltalor.umd.layer.app.ui.AbstractActivity
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState

class FunctionTestCallingActivity : AbstractActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.function_test_call_in_progress_activity)
        setupToolbar(false)

        if (!FunctionTestCallService.isRunning()) {
            CoreServiceLocator.data.activationState = ActivationState.FUNCTION_TEST_NEGATIVE_RESULT
            val negativeResult = Intent(applicationContext, FunctionTestNegativeResultActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(negativeResult)
            // finish() does not leave onCreate, so the progress bar below is still shown on the
            // closing screen.
            finish()
        }

        val progressBar = findViewById<ProgressBar>(R.id.toolbar_progress_bar)
        progressBar.visibility = View.VISIBLE
    }
}
