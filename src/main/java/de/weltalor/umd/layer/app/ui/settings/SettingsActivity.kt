/*
 * Builds the settings screen for the currently active account, with its mobile number, sensor
 * actions and a support-log entry. onCreate loads the account from the repository. initViews then
 * binds the views, sets click listeners and calls each update method to set text, style and
 * clickability. Only after that is the environment-event handler built and registered.
 * handleViewMessage later re-reads the account or refreshes single buttons when those events
 * arrive, and onClick routes taps to dialogs or the number-change screen. activeAccount is the
 * shared state that every update method and dialog callback reads, so it must be assigned before
 * any of them run.
 */
package de.weltalor.umd.layer.app.ui.settings

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import de.weltalor.umd.R
import de.weltalor.umd.accessory.sensor.AccessoryCommunicationManager
import de.weltalor.umd.accessory.sensor.AccessoryInteractionPrepare
import de.weltalor.umd.activity.helper.UiUpdateHandler
import de.weltalor.umd.activity.helper.ViewMessageHandler
import de.weltalor.umd.core.ServiceLocator as DataProvider
import de.weltalor.umd.framework.core.service.ServiceLocator
import de.weltalor.umd.layer.app.ui.AbstractActivity
import de.weltalor.umd.layer.app.ui.registration.mobileNumber.RegisterMobileNumberActivity
import de.weltalor.umd.layer.model.database.account.Account
import de.weltalor.umd.layer.model.database.account.AccountState
import de.weltalor.umd.layer.model.database.account.AccountType
import de.weltalor.umd.statehandler.EnvironmentStateData
import de.weltalor.umd.statehandler.EnvironmentStateEvent
import de.weltalor.umd.statehandler.EnvironmentStateMachine

class SettingsActivity : AbstractActivity(), View.OnClickListener, ViewMessageHandler {

    private lateinit var registeredMobileNumberTextView: TextView
    private lateinit var changeRegisteredMobileNumberTextView: TextView

    private lateinit var sensorSettingSectionTextView: TextView

    private lateinit var supportSettingSectionTextView: TextView
    private lateinit var sendLogsTextView: TextView

    /**
     * Assigned in onCreate and replaced in handleViewMessage on user or account-state events;
     * being lateinit, any read before onCreate sets it throws.
     */
    private lateinit var activeAccount: Account

    companion object {
        /**
         * Kept in the companion, so it outlives a single activity instance; each onCreate passes
         * the previous value back into obtain.
         */
        private var environmentListener: UiUpdateHandler? = null
    }

    /**
     * Shows or hides the support heading and the send-logs entry together, and send-logs
     * clickability follows the same flag, so a hidden entry also ignores taps.
     */
    private fun setSupportSectionVisible(isSectionVisible: Boolean) {
        val visibility = if (isSectionVisible) View.VISIBLE else View.GONE
        supportSettingSectionTextView.visibility = visibility
        sendLogsTextView.visibility = visibility
        sendLogsTextView.isClickable = isSectionVisible
    }

    private fun onChangeMobileNumberClicked() {
        // The change screen opens only when isValid() holds; otherwise an info dialog is shown and
        // no activity is started.
        if(activeAccount.isValid()) {
            val intent = Intent(this, RegisterMobileNumberActivity::class.java)
            startActivity(intent)
        }
        else {
            ServiceLocator.instance.dialogProvider.showInfoDialogResId(this, R.string.setting_account_is_not_valid_dialog_message)
        }
    }

    private fun showRegisterNewSensorDialog() {
        ServiceLocator.instance.dialogProvider.createDecisionDialog(
            this,
            R.string.settings_register_new_sensor_dialog_content,
            R.string.settings_register_new_sensor_dialog_titel,
            R.string.settings_register_new_sensor_dialog_positive,
            R.string.settings_register_new_sensor_dialog_negative,
            false,
            { dialogInterface: DialogInterface?, i: Int ->
                val mLocator = ServiceLocator.instance
                // Registration permission is checked per account sid; when it is refused, only the
                // fail dialog is shown and the state machine is not touched.
                if (mLocator.sensorRepository.canRegisterNewSensor(activeAccount.sid)) {
                    val mStateMachine = EnvironmentStateMachine.getInstance()
                    // A sensor that is already connected is disconnected first, so scanning does
                    // not start while the overall state still matches SENSOR_CONNECTED.
                    if (EnvironmentStateEvent.matches(mStateMachine.overallState, EnvironmentStateEvent.SENSOR_CONNECTED)) {
                        AccessoryCommunicationManager.getInstance().onDisconnected2()
                    }
                    updateRegisterNewSensorButton()
                    // The button is refreshed before the event is reported; scanning is requested
                    // only by reporting START_SENSOR_SCANNING to the state machine.
                    EnvironmentStateMachine.getInstance().reportEvent(applicationContext, EnvironmentStateEvent.START_SENSOR_SCANNING)
                } else {
                    mLocator.dialogProvider.showInfoDialogResId(this, R.string.settings_register_new_sensor_dialog_fail_content)
                }
            }
        ).show()
    }

    private fun showResetSensorDialog() {
        ServiceLocator.instance.dialogProvider.createDecisionDialog(
            this,
            R.string.settings_reset_connected_sensor_dialog_content,
            R.string.settings_reset_connected_sensor_dialog_titel,
            R.string.settings_reset_connected_sensor_dialog_positive,
            R.string.settings_reset_connected_sensor_dialog_negative,
            false,
            { dialogInterface: DialogInterface?, i: Int ->
                if (AccessoryCommunicationManager.getInstance()
                        .requestConnection(AccessoryInteractionPrepare.SensorConnectMode.SETUP_SENSOR_RESET)
                ) {
                    // Success here means only that requestConnection in SETUP_SENSOR_RESET mode
                    // returned true.
                    ServiceLocator.instance.dialogProvider.showInfoDialogResId(
                        this,
                        R.string.settings_reset_connected_sensor_dialog_success_content,
                        R.string.settings_reset_connected_sensor_dialog_success_title
                    )
                } else {
                    ServiceLocator.instance.dialogProvider.showInfoDialogResId(
                        this,
                        R.string.settings_reset_connected_sensor_dialog_fail_content,
                        R.string.settings_reset_connected_sensor_dialog_fail_title
                    )
                }
            }
        ).show()
    }

    /**
     * updates the appearance of the register new Sensors Button depending on the current active Account
     * - inactive/invalid Account -> not clickable
     * - no existing Sensor in Core Database -> not clickable
     */
    private fun updateRegisterNewSensorButton() {
        val registerNewSensorTextView = findViewById<TextView>(R.id.register_new_sensor)
        // Both checks must pass. For example, an ACTIVE account with no sensor row for its sid in
        // the data provider's sensorDao stays gray and unclickable.
        if(activeAccount.state != AccountState.ACTIVE || !DataProvider.data.sensorDao.existsByAccountSid(activeAccount.sid)) {
            TextViewCompat.setTextAppearance(registerNewSensorTextView, R.style.text_not_clickable_gray)
            registerNewSensorTextView.isClickable = false
        }
        else {
            TextViewCompat.setTextAppearance(registerNewSensorTextView, R.style.text_clickable_highlight)
            registerNewSensorTextView.isClickable = true
        }
    }

    /**
     * updates the appearance of the reset sensor Button depending on the current active Account
     * - inactive/invalid Account -> not clickable
     * - not a main user -> not clickable
     * - Sensor not connected -> not clickable
     */
    private fun updateResetSensorButton() {
        val machine = EnvironmentStateMachine.getInstance()
        val isSensorConnected = EnvironmentStateEvent.matches(machine.overallState, EnvironmentStateEvent.SENSOR_CONNECTED)
        val resetSensorTextView = findViewById<TextView>(R.id.reset_sensor)
        // All three conditions must hold. For example, an ACTIVE MAIN_USER account still gets the
        // gray, unclickable style while the overall state does not match SENSOR_CONNECTED.
        if(!isSensorConnected || activeAccount.state != AccountState.ACTIVE || activeAccount.type != AccountType.MAIN_USER) {
            TextViewCompat.setTextAppearance(resetSensorTextView, R.style.text_not_clickable_gray)
            resetSensorTextView.isClickable = false
        }
        else {
            TextViewCompat.setTextAppearance(resetSensorTextView, R.style.text_clickable_highlight)
            resetSensorTextView.isClickable = true
        }
    }

    private fun initViews() {
        registeredMobileNumberTextView = findViewById(R.id.current_registered_mobilenumber)
        registeredMobileNumberTextView.setOnClickListener(this)

        changeRegisteredMobileNumberTextView = findViewById(R.id.change_registered_mobilenumber)
        changeRegisteredMobileNumberTextView.setOnClickListener(this)

        sensorSettingSectionTextView = findViewById(R.id.sensor_setting_section)

        // These two views are not kept in fields; their update methods look them up again with
        // findViewById on each call.
        findViewById<TextView>(R.id.register_new_sensor).setOnClickListener(this)
        findViewById<TextView>(R.id.reset_sensor).setOnClickListener(this)

        supportSettingSectionTextView = findViewById(R.id.support_setting_section)
        sendLogsTextView = findViewById(R.id.send_logs)
        sendLogsTextView.setOnClickListener(this)

        // Visibility of the support section depends only on this resource string, and a blank
        // address hides it.
        val supportEmail = this.getString(R.string.umd_log_support_email_address)
        if (supportEmail.isBlank()) {
            setSupportSectionVisible(false)
        }
        else {
            setSupportSectionVisible(true)
        }

        // Every update call here reads activeAccount, which onCreate sets before calling
        // initViews.
        updateResetSensorButton()
        updateRegisterNewSensorButton()

        updateMobileNumberSection()

        // Called only here, once, because it uses the section's current text as its format
        // template.
        updateSensorSettingSection()
    }

    private fun updateSensorSettingSection() {
        val licensePlate = activeAccount.licensePlate

        // Only a missing or blank plate inserts text; a present plate yields an empty string, so
        // the plate itself is never shown.
        val vehicleRegistrationMark = if(licensePlate.isNullOrBlank()) {
            this.resources.getString(R.string.settings_no_vehicle_registration_mark)
        } else ""

        // The layout's text serves as the format string, so a second call would format
        // already-filled text; handleViewMessage does not re-run this method.
        sensorSettingSectionTextView.text = String.format(sensorSettingSectionTextView.text.toString(), vehicleRegistrationMark)
    }

    /**
     * updates the appearance of the mobile number section depending on the current active Account
     * - inactive/invalid Account -> not clickable
     */
    private fun updateMobileNumberSection() {

        // wenn das Konto nicht aktiv ist, wird die Zeile ausgegraut, die Telefonnummer nicht angezeigt und die Telefonnummer kann nicht geändert werden
        if(activeAccount.state != AccountState.ACTIVE) {
            // For a non-ACTIVE account the number is replaced by a message, and the change link is
            // grayed out and made unclickable.
            registeredMobileNumberTextView.setText(R.string.setting_account_is_not_valid_number_message)
            TextViewCompat.setTextAppearance(changeRegisteredMobileNumberTextView, R.style.text_not_clickable_gray)

            changeRegisteredMobileNumberTextView.isClickable = false
        }
        else {
            // The number comes from the data provider rather than from activeAccount, and fills
            // the placeholder of settings_current_registered_mobile_number.
            val registeredMobileNumber = DataProvider.data.mobileNumber
            registeredMobileNumberTextView.text =
                String.format(getString(R.string.settings_current_registered_mobile_number), registeredMobileNumber)
            TextViewCompat.setTextAppearance(changeRegisteredMobileNumberTextView, R.style.text_clickable_highlight)

            changeRegisteredMobileNumberTextView.isClickable = true
        }
    }

    override fun handleViewMessage(rootView: View, msg: Message?) {

        // Messages without a payload are ignored, and so are payloads that are not
        // EnvironmentStateData.
        if(msg == null || msg.obj == null)
            return

        if(msg.obj is EnvironmentStateData) {
            val msg1 = msg.obj as EnvironmentStateData

            when(msg1.event) {
                EnvironmentStateEvent.USER_CHANGED, EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE -> {
                    // A user or account-state change re-reads the account before refreshing,
                    // because every button's state depends on it; the sensor section text is not
                    // recomputed.
                    activeAccount = ServiceLocator.instance.accountRepository.account

                    updateResetSensorButton()
                    updateRegisterNewSensorButton()
                    updateMobileNumberSection()
                }

                // Connection changes affect only the reset button, and a completed in-app
                // registration affects only the register button.
                EnvironmentStateEvent.SENSOR_CONNECTED, EnvironmentStateEvent.SENSOR_DISCONNECTED -> updateResetSensorButton()
                EnvironmentStateEvent.SENSOR_SUCCESSFULLY_REGISTERED_IN_APP -> updateRegisterNewSensorButton()
                else -> {}
            }
        }
    }


    override fun onClick(v: View?) {

        // A null view, or any id not listed here, does nothing; this includes the current-number
        // line, which also has this listener.
        when (v?.id) {
            R.id.change_registered_mobilenumber -> onChangeMobileNumberClicked()
            R.id.reset_sensor -> showResetSensorDialog()
            R.id.register_new_sensor -> showRegisterNewSensorDialog()
            // The support log is opened for the active account's accountId.
            R.id.send_logs -> ServiceLocator.instance.supportLogger.showSupportLog(this, activeAccount.accountId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        setupToolbar(true)

        // Must come before initViews, whose update calls read this lateinit field.
        activeAccount = ServiceLocator.instance.accountRepository.account

        initViews()

        // The previous environmentListener from the companion is passed into obtain together with
        // this activity and its content view, and the result replaces it.
        environmentListener = UiUpdateHandler.obtain(this, findViewById<View>(android.R.id.content), environmentListener)
        // Registers the same five events that handleViewMessage acts on; any other event reaching
        // it falls into the empty else branch.
        EnvironmentStateMachine.getInstance().addHandler(environmentListener,
            EnvironmentStateEvent.SENSOR_CONNECTED,
            EnvironmentStateEvent.SENSOR_DISCONNECTED,
            EnvironmentStateEvent.USER_CHANGED,
            EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE,
            EnvironmentStateEvent.SENSOR_SUCCESSFULLY_REGISTERED_IN_APP
        )
    }
}
