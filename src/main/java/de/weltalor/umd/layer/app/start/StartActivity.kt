/*
 * Runs at launch and picks the first screen from the stored activation state. It migrates
 * preferences, checks that Play Services are available, schedules polling for fully activated
 * users, then starts the matching screen in a fresh task and finishes itself. If any of these
 * steps throws, the error is printed and no screen is started.
 */
package de.weltalor.umd.layer.app.start

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import de.weltalor.umd.R
import de.weltalor.umd.activity.helper.ActivityHelper
import de.weltalor.umd.activity.helper.AndroidHelper
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.env.message.GcmMessageProcessor
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity
import de.weltalor.umd.layer.app.ui.registration.account.InitialRegisterAccountActivity
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestAwaitingResultActivity
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestCallingActivity
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestNegativeResultActivity
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestPositiveResultActivity
import de.weltalor.umd.layer.app.ui.registration.functionTest.FunctionTestStartActivity
import de.weltalor.umd.layer.app.ui.registration.licensePlate.RegisterLicensePlateActivity
import de.weltalor.umd.layer.app.ui.welcome.WelcomeActivity
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState
import de.weltalor.umd.migration.PreferencesMigrator
import de.weltalor.umd.util.Logger

/**
 * This Activity is responsible for opening the correct activity on startup, depending on the
 * current activation state of the user. The appropriate activity is then started.
 *
 */
class StartActivity : Activity() {

	/**
	 * Maps each activation state to its screen. An unknown value is saved as REGISTER_ACCOUNT and
	 * a toast is shown, so this launch and every later one start at account registration.
	 */
	private fun createIntentFor(activationState: ActivationState): Intent {
		val targetActivity: Intent = when (activationState) {
			ActivationState.INITIAL -> Intent(this, WelcomeActivity::class.java)

			ActivationState.REGISTER_ACCOUNT -> Intent(this, InitialRegisterAccountActivity::class.java)

			ActivationState.REGISTER_LICENSE_PLATE -> Intent(this, RegisterLicensePlateActivity::class.java)

			ActivationState.FUNCTION_TEST -> Intent(this, FunctionTestStartActivity::class.java)

			ActivationState.FUNCTION_TEST_CALL_IN_PROGRESS -> Intent(this, FunctionTestCallingActivity::class.java)

			ActivationState.FUNCTION_TEST_AWAITING_RESULT -> Intent(this, FunctionTestAwaitingResultActivity::class.java)

			ActivationState.FUNCTION_TEST_NEGATIVE_RESULT -> Intent(this, FunctionTestNegativeResultActivity::class.java)

			ActivationState.FUNCTION_TEST_POSITIVE_RESULT -> Intent(this, FunctionTestPositiveResultActivity::class.java)

			ActivationState.FULL_ACCESS -> Intent(this, OverviewActivity::class.java)

			else -> {
				/* Somehow we got into an illegal state. */
				ServiceLocator.data.activationState = ActivationState.REGISTER_ACCOUNT
				Toast.makeText(this, resources.getString(R.string.illegal_activation_state), Toast.LENGTH_LONG).show()
				Intent(this, InitialRegisterAccountActivity::class.java)
			}
		}
		// Clearing the task makes the target the only activity in its stack, so pressing back
		// leaves the app instead of returning to this activity.
		targetActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
		Logger.verbose("StartActivity", "Starting Activity: " + targetActivity.getComponent()?.className)
		return targetActivity
	}

	/**
	 * Shows a long warning toast when the runtime name of ActivityHelper still equals its
	 * package-qualified source name.
	 */
	private fun warnIfNotObfuscated() {
		if (ActivityHelper::class.java.name == "de.weltalor.umd.activity.helper.ActivityHelper") {
			Toast.makeText(
				this,
				"Code not obfuscated! Don't use it as a release version!",
				Toast.LENGTH_LONG
			)
				.show()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		try {
			// Migration runs before anything below reads stored data.
			PreferencesMigrator.migrateIfNeeded(applicationContext)
			AndroidHelper.ensurePlayServicesAvailable(applicationContext, this)
			warnIfNotObfuscated()
			val activationState = ServiceLocator.data.activationState
			if (activationState === ActivationState.FULL_ACCESS) {
				// Polling is scheduled only for users with full access, before their overview
				// screen is started.
				GcmMessageProcessor.getInstance().schedulePolling(applicationContext, 0)
			}
			startActivity(createIntentFor(activationState))
		} catch (exception: Exception) {
			exception.printStackTrace()
		}
		// Called outside the try, so this activity always closes, even when the steps above
		// failed.
		finish()
	}
}
