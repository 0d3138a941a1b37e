/*
 * Shows the system-validation screen: a set of validation rows plus headers for the app version
 * and the stored sensor's name and code. onCreate builds the layout, initializes
 * SystemValidationManager with this activity and registers a UiUpdateHandler for all UI
 * environment-state events. handleViewMessage maps each event to the named test it concerns,
 * reruns it and records valid results under a fair lock, while onResumeHook and
 * clearTestAndRefresh recompute row enablement from the first pending test. The handler lives in
 * the companion object so a later instance passes it back to obtain.
 */
package de.weltalor.umd.layer.app.ui.overview

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import de.weltalor.umd.R
import de.weltalor.umd.activity.helper.AndroidHelper
import de.weltalor.umd.activity.helper.SystemValidationManager
import de.weltalor.umd.activity.helper.UiUpdateHandler
import de.weltalor.umd.activity.helper.ViewMessageHandler
import de.weltalor.umd.activity.systemvalidation.AbstractSystemTest
import de.weltalor.umd.activity.systemvalidation.ISystemTest
import de.weltalor.umd.activity.systemvalidation.ResultListener
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.data.db.UmdDbDataAccessHelper
import de.weltalor.umd.layer.app.ui.AbstractActivity
import de.weltalor.umd.statehandler.EnvironmentStateData
import de.weltalor.umd.statehandler.EnvironmentStateEvent
import de.weltalor.umd.statehandler.EnvironmentStateMachine
import de.weltalor.umd.util.Logger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class SystemStateActivity : AbstractActivity(), ResultListener, View.OnClickListener, ViewMessageHandler {

    /**
     * Supplies the test maps (systemTests, blockingTests, versionTests) and the pending list read
     * below; it is initialized in onCreate before the state handler is registered.
     */
    private val validationManager = SystemValidationManager()
    private lateinit var appVersionHeader: TextView
    private lateinit var firmwareVersionHeader: TextView
    /**
     * Serializes every recordResult call, whether it comes from a test callback or from a rerun in
     * runTestIfPresent; fairness grants the lock to the longest-waiting thread.
     */
    private val stateLock = ReentrantLock(true) // fair ordering

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.system_state_activity)
        setupToolbar(true)
        // Both headers are lateinit and written by updateVersionHeaders, so they must be bound
        // here before an event or onResumeHook reaches that method.
        appVersionHeader =
                findViewById(R.id.system_validation_app_version_header)

        firmwareVersionHeader =
                findViewById(R.id.system_validation_firmware_version_header)
        // The app-version row opens the Play Store (onClick) while AppVersionTest shows an update.
        findViewById<View>(R.id.system_validation_app_version_info).setOnClickListener(this)
        validationManager.initialize(this)

        // The handler kept from an earlier instance, null the first time, is passed in with the
        // content root; the returned handler is stored back for the next instance.
        val updateHandler = UiUpdateHandler.obtain(
                this,
                findViewById(android.R.id.content),
                SystemStateActivity.messageBanner)
        updateHandler.setProcessHidden(true)
        SystemStateActivity.messageBanner = updateHandler

        // The spread operator passes the event array as varargs.
        EnvironmentStateMachine.instance.addHandler(updateHandler, *EnvironmentStateEvent.ALL_UI_ENVIRONMENT_STATES)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the companion-held handler registered in onCreate; the field stays set so a new
        // instance can hand it to obtain.
        EnvironmentStateMachine.instance.removeHandler(SystemStateActivity.messageBanner)
    }

    /**
     * Shared entry for recording results, used by the listener callback and by valid reruns, so
     * both go through stateLock.
     */
    private fun runTestLocked(systemTest: ISystemTest, infoDialogTimerWait: Int) {
        stateLock.withLock {
            validationManager.recordResult(systemTest)
        }
    }

    override fun onResultChanged(systemTest: ISystemTest) {
        runTestLocked(systemTest, 0)
    }

    /**
     * Puts all nine validation rows into the same state; each disabled row gets its own
     * "impossible" text.
     */
    private fun setValidationViewsEnabled(isToEnable: Boolean) {
        // update main view
        setValidationRowState(
                R.id.system_validation_foreign_country_context, isToEnable,
                getString(R.string.system_validation_foreign_country_test_impossible))
        setValidationRowState(R.id.system_validation_account_state_context,
                isToEnable,
                getString(R.string.system_validation_account_state_validation_impossible))
        setValidationRowState(R.id.system_validation_phone_number_verified_context,
                isToEnable,
                getString(R.string.system_validation_phone_number_validation_impossible))
        setValidationRowState(R.id.system_validation_bluetooth_context, isToEnable,
                getString(R.string.system_validation_bluetooth_impossible))
        setValidationRowState(R.id.system_validation_sensor_connection_context,
                isToEnable, getString(R.string.system_validation_sensor_impossible))
        setValidationRowState(R.id.system_validation_location_context, isToEnable,
                getString(R.string.system_validation_location_service_impossible))
        setValidationRowState(R.id.system_validation_location_access_context,
                isToEnable, getString(R.string.system_validation_google_location_access_impossible))
        setValidationRowState(R.id.system_validation_sim_context, isToEnable,
                getString(R.string.system_validation_sim_impossible))
        setValidationRowState(R.id.system_validation_mobiledata_context,
                isToEnable, getString(R.string.system_validation_mobile_data_impossible))
    }

    override fun handleViewMessage(rootView: View, message: Message) {
        // Only EnvironmentStateData payloads are handled; any other message object is ignored.
        val info = message.obj
        if (info is EnvironmentStateData) {
            try {
                val event = info.event
                // Null events and events arriving while the activity is finishing are dropped, so
                // views are not updated during teardown.
                if (event != null && !isFinishing) {
                    // Rerun on every accepted event, before the event-specific test.
                    runTestIfPresent("VerifyAdditionalContent")

                    when (event) {
                        // App-version events use versionTests rather than systemTests and also
                        // refresh both headers.
                        EnvironmentStateEvent.APP_UPDATE_IS_REQUIRED, EnvironmentStateEvent.APP_UPDATE_IS_NOT_REQUIRED -> clearAppVersionTest("TestAppVersion")
                        EnvironmentStateEvent.CURRENT_USER_IS_ACTIVE, EnvironmentStateEvent.CURRENT_USER_IS_INACTIVE -> runTestIfPresent("TestAccountState")
                        EnvironmentStateEvent.PHONE_NUMBER_VALIDATED, EnvironmentStateEvent.PHONE_NUMBER_NOT_VALIDATED -> runTestIfPresent("TestPhoneNumberVerified")
                        EnvironmentStateEvent.BLUETOOTH_ENABLED, EnvironmentStateEvent.BLUETOOTH_DISABLED -> runTestIfPresent("TestBlueToothSystem")
                        EnvironmentStateEvent.SENSOR_CONNECTED -> {
                            // The firmware header is re-read from the database before the
                            // connection test reruns.
                            updateVersionHeaders()
                            runTestIfPresent("TestBlueToothSensorConnection")
                        }
                        EnvironmentStateEvent.SENSOR_DISCONNECTED -> runTestIfPresent("TestBlueToothSensorConnection")
                        // Airplane mode reruns its blocking test and then recomputes row
                        // enablement, since an informational first pending test disables all rows.
                        EnvironmentStateEvent.AIRPLANE_MODE_ENABLED, EnvironmentStateEvent.AIRPLANE_MODE_DISABLED -> clearTestAndRefresh("TestAirplaneModeSystem")
                        EnvironmentStateEvent.GPS_LOCATION_ENABLED, EnvironmentStateEvent.GPS_LOCATION_DISABLED, EnvironmentStateEvent.WLAN_LOCATION_ENABLED, EnvironmentStateEvent.WLAN_LOCATION_DISABLED ->
                            runTestIfPresent("TestLocationSystem")
                        EnvironmentStateEvent.DATA_CONNECTION_ACTIVE, EnvironmentStateEvent.DATA_CONNECTION_INACTIVE -> runTestIfPresent("TestMobileNetwork")
                        EnvironmentStateEvent.NATIONAL_POSITION, EnvironmentStateEvent.INTERNATIONAL_POSITION -> runTestIfPresent("TestForeignCountryDetection")
                        EnvironmentStateEvent.SIM_INVALID, EnvironmentStateEvent.SIM_VALID, EnvironmentStateEvent.TELEPHONE_NETWORK_AVAILABLE, EnvironmentStateEvent.TELEPHONE_NETWORK_NOT_AVAILABLE -> runTestIfPresent("TestSimCardState")
                        else -> {
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.info(TAG, e.message)
            }

        }

    }

    /**
     * Each resume recomputes row enablement and re-reads both headers, picking up changes made
     * while the screen was hidden.
     */
    override fun onResumeHook() {
        updateFirstErrorState()
        updateVersionHeaders()
    }

    /**
     * Looks the test up by name in systemTests and reruns it only while isBlockingClear is true;
     * otherwise the event changes nothing here. Only a result whose isValid is true is recorded.
     */
    private fun runTestIfPresent(context: String) {
        val blockingTests = validationManager.systemTests
        if (blockingTests.containsKey(context) && validationManager.isBlockingClear) {
            // run test
            val systemTest = blockingTests[context] as AbstractSystemTest?
            if (systemTest != null) {
                systemTest.run()
                if (systemTest.isValid) {
                    runTestLocked(systemTest, 0)
                }
            }
        }
    }

    /**
     * Only the first pending test decides. If it is informational (airplane mode), all rows are
     * disabled; otherwise they stay enabled. A null or empty list enables every row.
     */
    private fun updateFirstErrorState() {
        val pendingTests = validationManager.pendingTests
        // update main view
        if (pendingTests != null && pendingTests.size > 0) {
            val systemTest = pendingTests[0] as AbstractSystemTest
            // Example: a list starting with the airplane-mode test greys all nine rows even when
            // later entries are not informational.
            setValidationViewsEnabled(!systemTest
                    .isInformational)
        } else {
            setValidationViewsEnabled(true)
        }
    }

    /**
     * Unlike runTestIfPresent it skips the isBlockingClear check and records nothing; row
     * enablement is recomputed even when the name is missing.
     */
    private fun clearTestAndRefresh(context: String) {
        val blockingTests = validationManager.blockingTests
        if (blockingTests.containsKey(context)) {
            val systemTest = blockingTests[context] as AbstractSystemTest?
            systemTest?.run()
        }
        // refresh new state
        updateFirstErrorState()
    }

    /**
     * Only the app-version row is registered with this listener; other ids and a null view do
     * nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.system_validation_app_version_info -> openPlayStore()
        }
    }

    /**
     * First tries an explicit launch of the resolver of the market URI whose package equals
     * appResolvePackageName; if none matches or every launch throws, it opens the web store
     * address with whatever app handles it.
     */
    private fun openPlayStore() {
        val playStoreUri = "market://details?id=$packageName"
        var foundStoreApp = false
        val appResolvePackageName = "com.android.vending"
        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUri))
        // Lists every activity able to handle the market intent; the loop stops at the first
        // matching one that launches.
        val intentResolve = packageManager.queryIntentActivities(marketIntent, 0)
        if (intentResolve != null) {
            var intentIndex = 0
            while (intentIndex < intentResolve.size && !foundStoreApp) {
                val resolveInfo = intentResolve[intentIndex]?.activityInfo
                try {
                    if (resolveInfo != null
                            && resolveInfo.applicationInfo.packageName == appResolvePackageName) {
                        // Pinning the component sends the intent to that activity directly instead
                        // of offering a chooser.
                        marketIntent.component = ComponentName(
                                resolveInfo.applicationInfo.packageName,
                                resolveInfo.name)
                        // Assigning flags replaces any flags already on the intent.
                        marketIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(marketIntent)
                        foundStoreApp = true
                    }
                } catch (e: Exception) {
                    Logger.error(TAG, e.message)
                }
                intentIndex++
            }
        }
        if (!foundStoreApp) {

            val marketFallbackUri = "https://play.google.com/store"
            val marketFallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(marketFallbackUri))
            try {
                marketFallbackIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(marketFallbackIntent)
            } catch (e: Exception) {
                Logger.errorWithThrowable(TAG, e.message, e)
            }

        }
    }

    /**
     * Reruns the named test from versionTests without recording a result, then refreshes both
     * headers.
     */
    private fun clearAppVersionTest(context: String) {
        val blockingTests = validationManager.versionTests
        if (blockingTests.containsKey(context)) {
            val systemTest = blockingTests[context] as AbstractSystemTest?
            systemTest?.run()
        }
        updateVersionHeaders()

    }

    /**
     * The app header always shows appVersionName; the firmware header shows sensor name and code
     * only when a current account exists and its sensor record has both, otherwise the no-sensor
     * text. Example: a sensor with a name but a null code gets the no-sensor text.
     */
    private fun updateVersionHeaders() {
        val versionNumber = ServiceLocator.data.appVersionName

        appVersionHeader.text = String.format(
                getString(R.string.system_validation_app_version_header),
                versionNumber)
        val account = UmdDbDataAccessHelper
                .findCurrentUserAccount(applicationContext)
        if (account != null) {
            val sensor = UmdDbDataAccessHelper.findSensorData(
                    applicationContext, account)
            if (sensor != null && sensor.sensorName != null
                    && sensor.sensorCode != null) {

                val firmwareCode = sensor.sensorCode
                val sensorName = sensor.sensorName

                firmwareVersionHeader.text = String.format(
                        getString(
                                R.string.system_validation_firmware_version_header),
                        sensorName, firmwareCode)
            } else {
                firmwareVersionHeader
                        .text = getString(R.string.system_validation_no_sensor_found_header)
            }
        } else {
            firmwareVersionHeader.text = getString(R.string.system_validation_no_sensor_found_header)
        }
    }

    /**
     * Enabling restores only the primary text colour; the error text, tag and drawable are changed
     * only on the disable path.
     */
    private fun setValidationRowState(resourceId: Int, isToEnable: Boolean, errorText: String) {
        val errorTextView = findViewById<TextView>(resourceId)
        errorTextView.isEnabled = isToEnable
        if (isToEnable) {
            errorTextView.setTextColor(
                    ContextCompat.getColor(applicationContext, R.color.primary_text_color))
        } else {
            errorTextView.setTextColor(
                    ContextCompat.getColor(applicationContext, R.color.hint_text_color))
            errorTextView.text = errorText
            val resources = R.drawable.ic_action_cancel
            // The cancel drawable id is kept in the row's tag and then drawn through
            // AndroidHelper.
            errorTextView.tag = resources
            AndroidHelper.setDrawablesWithBounds(errorTextView, resources, 0, 0, 0)
        }
    }

    companion object {

        private const val TAG = "SystemStateActivity"

        // shared between instances and handed back to UiUpdateHandler.obtain()
        private var messageBanner: UiUpdateHandler? = null
    }
}
