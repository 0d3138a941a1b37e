/*
 * Shows the positive function-test result and completes registration. onResumeHook shows or hides
 * the activate-Bluetooth link and swaps the hint text according to the Bluetooth service's current
 * state. onClick handles the two views wired in setupViews. The done button grants full access,
 * activates an account still in registration, and reports the account change and scan start to the
 * environment state machine. It then starts the sensor service and moves on to the overview.
 */
package de.weltalor.umd.layer.app.ui.registration.functionTest

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import de.weltalor.umd.R
import de.weltalor.umd.activity.helper.AppInitializer
import de.weltalor.umd.framework.core.service.ServiceLocator
import de.weltalor.umd.core.ServiceLocator as CoreServiceLocator
import de.weltalor.umd.layer.app.ui.AbstractActivity
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity
import de.weltalor.umd.layer.model.database.account.AccountState
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState
import de.weltalor.umd.statehandler.EnvironmentStateEvent
import de.weltalor.umd.statehandler.EnvironmentStateMachine

class FunctionTestPositiveResultActivity : AbstractActivity(), View.OnClickListener {

    private lateinit var doneButton: Button
    private lateinit var activateBluetooth: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.function_test_positive_result_activity)
        setupToolbar(false)
        setupViews()
    }

    /**
     * Rechecked on each resume because Bluetooth can be switched outside this screen while it is
     * paused.
     */
    override fun onResumeHook() {
        val hintBluetooth = findViewById<TextView>(R.id.function_test_result_hint_bluetooth)

        if (!CoreServiceLocator.bluetoothService.isEnabled()) {
            activateBluetooth.visibility = View.VISIBLE
            activateBluetooth.isEnabled = true
            activateBluetooth.isClickable = true
            hintBluetooth.setText(R.string.function_test_result_hint_inactivate_bluetooth)
        } else {
            activateBluetooth.visibility = View.GONE
            hintBluetooth.setText(R.string.function_test_result_hint_activate_bluetooth)
        }
    }

    /**
     * Assigns both lateinit fields; touching them before this runs throws.
     */
    private fun setupViews() {
        doneButton = findViewById(R.id.function_test_result_close)
        doneButton.setOnClickListener(this)
        activateBluetooth = findViewById(R.id.function_test_activate_bluetooth)
        activateBluetooth.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v == null) return
        if (v == doneButton) {
            CoreServiceLocator.data.activationState = ActivationState.FULL_ACCESS

            // Activate an account that is still in registration
            val accountRepository = ServiceLocator.instance.accountRepository
            val account = accountRepository.account
            // Accounts in any other state are left as they are.
            if (account.state == AccountState.IN_REGISTRATION) {
                accountRepository.setAccountState(account.sid, AccountState.ACTIVE)
            }

            // The account-change event is reported before the scan-start event, and both come
            // before the sensor service is started.
            EnvironmentStateMachine.instance.reportEvent(
                applicationContext,
                EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE
            )

            EnvironmentStateMachine.instance.reportEvent(
                applicationContext,
                EnvironmentStateEvent.START_SENSOR_SCANNING
            )
            AppInitializer.instance.startSensorService(applicationContext)

            // No task flags are set, so the overview opens above the current stack and finish()
            // then removes this screen from it.
            startActivity(Intent(this, OverviewActivity::class.java))
            finish()
        } else if (v == activateBluetooth) {
            val bluetooth = CoreServiceLocator.bluetoothService

            if (!bluetooth.isEnabled()) {
                // The link is hidden only when enableBluetooth returns true; on false it stays
                // visible and clickable so the user can try again.
                if (bluetooth.enableBluetooth()) {
                    activateBluetooth.apply {
                        isClickable = false
                        isEnabled = false
                        visibility = View.GONE
                    }
                    findViewById<TextView>(R.id.function_test_result_hint_bluetooth).apply {
                        setText(R.string.function_test_result_hint_activate_bluetooth)
                    }
                }
            }
        }
    }
}
