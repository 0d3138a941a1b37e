/*
 * Shows whether the location and phone permissions are granted and lets the user grant them. Each
 * resume and each permission result re-reads both states, rebuilds the two status fragments and
 * relabels the proceed button. Pressing the button does one of three things: finishes the activity
 * when the location service's check passes, shows a dialog leading to the app's system settings
 * when hasAnyPendingPermission is true, or otherwise asks for the permissions. Going back or
 * declining the dialog starts CloseActivity.
 */
package de.weltalor.umd.layer.app.ui.permission

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import de.weltalor.umd.R
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.framework.core.service.ServiceLocator as AppServiceLocator
import de.weltalor.umd.layer.app.UMDApplication
import de.weltalor.umd.layer.app.close.CloseActivity

class PermissionActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var proceedButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.permission_activity)
        setSupportActionBar(findViewById(R.id.toolbar))
        proceedButton = findViewById(R.id.proceed_button)
        proceedButton.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Paired with onActivityPaused in onPause, so entries and exits stay balanced.
        UMDApplication.onActivityResumed()
        // Refreshing on resume picks up permissions the user changed in system settings while this
        // screen was in the background.
        refreshPermissionState()
    }

    override fun onPause() {
        super.onPause()
        UMDApplication.onActivityPaused()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is not checked, so any permission result leads to a fresh read of both
        // states.
        refreshPermissionState()
    }

    override fun onClick(view: View) {
        // Only the proceed button is given this listener, so this comparison is the one case that
        // acts.
        if (view == proceedButton) {
            requestPermission()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The default back handling runs first, then CloseActivity is started.
        CloseActivity.start(this)
    }

    private fun requestPermission() {
        if (ServiceLocator.locationService.checkAndNotifyPermissions(this)) {
            finish()
        } else {
            // In this case the dialog is shown instead of a new request, and its positive choice
            // leads to the settings page.
            if (ServiceLocator.locationService.hasAnyPendingPermission(this)) {
                buildPermanentlyDeniedDialog().show()
            } else {
                // Uses request code 1; the result comes back through onRequestPermissionsResult.
                ServiceLocator.locationService.requestPermissions(this, 1)
            }
        }
    }

    private fun refreshPermissionState() {
        // Retrieve permission states
        val locationGranted = ServiceLocator.locationService.hasLocationPermissions(this)
        val phoneGranted = ServiceLocator.locationService.hasPhonePermissions(this)

        // Create fragments with sub-page inscriptions
        showPermissionFragments(locationGranted, phoneGranted)

        // Update button text
        updateProceedButton(locationGranted && phoneGranted)
    }

    /**
     * The same button first requests permissions and later proceeds, so its label follows the
     * combined state of both permissions.
     */
    private fun updateProceedButton(allPermissionsGranted: Boolean) {
        if (allPermissionsGranted) {
            proceedButton.text = getString(R.string.permission_activity_proceed)
        } else {
            proceedButton.text = getString(R.string.permission_activity_request_permission)
        }
    }

    private fun buildPermanentlyDeniedDialog(): AlertDialog {
        // The positive listener opens this app's details page in system settings; the negative
        // listener starts CloseActivity.
        return AppServiceLocator.instance.dialogProvider.createDecisionDialog(this,
                R.string.permission_activity_permission_permanently_denied_dialog_message,
                R.string.permission_activity_permission_permanently_denied_dialog_title,
                R.string.permission_activity_permission_permanently_denied_dialog_positive,
                R.string.permission_activity_permission_permanently_denied_dialog_negative,
                false,
                DialogInterface.OnClickListener { _, _ ->
                    // Open the app's system settings so the permissions can be granted manually
                    val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                    // A "package" URI with this app's package name selects which app's settings
                    // page opens.
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivity(intent)
                },
                DialogInterface.OnClickListener { _, _ ->
                    CloseActivity.start(this)
                })
    }

    private fun showPermissionFragments(isLocationPermissionGranted: Boolean,
                                        isPhonePermissionGranted: Boolean) {
        // A single transaction swaps both containers together, and replace removes the fragments
        // added by earlier refreshes, so repeated refreshes do not stack them.
        val transaction = supportFragmentManager.beginTransaction()

        val locationFragmentLayoutID = if (isLocationPermissionGranted) {
            R.layout.location_permission_granted_fragment
        } else {
            R.layout.location_permission_not_granted_fragment
        }
        val locationFragment = createPermissionFragment(locationFragmentLayoutID)
        transaction.replace(R.id.permission_location_container, locationFragment)

        val telephoneFragmentLayoutID = if (isPhonePermissionGranted) {
            R.layout.phone_permission_granted_fragment
        } else {
            R.layout.phone_permission_not_granted_fragment
        }
        val telephoneFragment = createPermissionFragment(telephoneFragmentLayoutID)
        transaction.replace(R.id.permission_telephone_container, telephoneFragment)

        transaction.commit()
    }

    /**
     * The layout id is passed as an argument, not as a constructor parameter, because the
     * framework keeps arguments when it recreates a fragment.
     */
    private fun createPermissionFragment(fragmentLayoutID: Int): Fragment {
        val fragment = PermissionFragment()
        val arg = Bundle()
        arg.putInt("layoutID", fragmentLayoutID)
        fragment.arguments = arg
        return fragment
    }
}
