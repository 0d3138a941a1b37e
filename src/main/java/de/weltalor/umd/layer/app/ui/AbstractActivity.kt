/*
 * Base activity that keeps screens behind the terms and permission checks and ties the
 * AppInitializer environment to the activity lifecycle. onResume runs the checks in a fixed order
 * and stops at the first unmet one by opening its screen. Once all pass, it refreshes the
 * environment, records a check time and calls onResumeHook. onPause may deactivate the environment
 * while the sensor is disconnected. Subclasses call setupToolbar before touching toolBar or
 * progressBar.
 */
package de.weltalor.umd.layer.app.ui

import android.content.Intent
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils

import de.weltalor.umd.R
import de.weltalor.umd.account.AccountManager
import de.weltalor.umd.activity.helper.AppInitializer
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.emergency.EmergencyCallScheduler
import de.weltalor.umd.env.country.CountryIdentifier
import de.weltalor.umd.layer.app.UMDApplication
import de.weltalor.umd.layer.app.ui.legal.AcceptSecurityTermActivity
import de.weltalor.umd.layer.app.ui.legal.AcceptUseTermActivity
import de.weltalor.umd.layer.app.ui.permission.PermissionActivity
import de.weltalor.umd.statehandler.EnvironmentStateEvent
import de.weltalor.umd.statehandler.EnvironmentStateMachine

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

abstract class AbstractActivity : AppCompatActivity() {
    /**
     * Set only in setupToolbar, so reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var toolBar: Toolbar
    protected lateinit var progressBar: MaterialProgressBar

    /**
     * After the default back handling, this also navigates up to the parent with the same slide
     * animation as the toolbar's up button.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        NavUtils.navigateUpFromSameTask(this)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this)
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        UMDApplication.onActivityPaused()
        val stateMachine = EnvironmentStateMachine.getInstance()

        val state = stateMachine.getOverallState()
        val environment = AppInitializer.getInstance().environment
        // Deactivate the environment while the sensor is disconnected, unless an emergency call is scheduled
        if (EnvironmentStateEvent.matches(state, EnvironmentStateEvent.SENSOR_DISCONNECTED) && environment != null) {
            val scheduler = EmergencyCallScheduler.getInstance()
            if (!scheduler.isCoolingDown()) {
                environment.deactivate()
                // The location watch is refreshed only after deactivation, and only when the state
                // also matches INTERNATIONAL_POSITION.
                if (EnvironmentStateEvent.matches(state, EnvironmentStateEvent.INTERNATIONAL_POSITION)) {
                    CountryIdentifier.getInstance().updateLocationWatch()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        UMDApplication.onActivityResumed()

        // Terms of use, security terms and permissions must be settled before going on
        if (!ServiceLocator.data.isUseTermAccepted()) {
            startActivity(Intent(this, AcceptUseTermActivity::class.java))
            // Each return ends onResume early, so the environment refresh, the check time and
            // onResumeHook are skipped. The later checks run again on the next resume.
            return
        }
        if (!ServiceLocator.data.isSecurityTermAccepted()) {
            startActivity(Intent(this, AcceptSecurityTermActivity::class.java))
            return
        }

        if (!ServiceLocator.locationService.checkAndNotifyPermissions(this)) {
            startActivity(Intent(this, PermissionActivity::class.java))
            return
        }

        val environment = AppInitializer.getInstance().environment
        // The environment can be null if AppInitializer has not created one, in which case the
        // refresh is skipped.
        if (environment != null) {
            val stateMachine = EnvironmentStateMachine.getInstance()
            if (EnvironmentStateEvent.matches(stateMachine.getOverallState(), EnvironmentStateEvent.INTERNATIONAL_POSITION)) {
                CountryIdentifier.getInstance().updateLocationWatch()
            }
            environment.onUpdate(5000L, 0L)
        }

        // Stores the current wall-clock time in milliseconds, passing the application context
        // rather than the activity.
        AccountManager.getInstance().updateLastCheck(applicationContext, System.currentTimeMillis())

        onResumeHook()
    }

    /**
     * Empty by default. Overrides run only after every check in onResume has passed.
     */
    protected open fun onResumeHook() {
    }

    /**
     * navigateUp shows the home-as-up arrow, whose clicks onOptionsItemSelected handles. The
     * layout must contain views with the ids toolbar and toolbar_progress_bar.
     */
    protected fun setupToolbar(navigateUp: Boolean) {
        toolBar = findViewById(R.id.toolbar)
        setSupportActionBar(toolBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(navigateUp)
        progressBar = findViewById(R.id.toolbar_progress_bar)
    }
}
