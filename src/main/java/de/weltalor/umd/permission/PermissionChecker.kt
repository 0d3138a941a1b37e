/*
 * Checks and requests the phone and location runtime permissions through
 * ServiceLocator.permissionHelper. It also records in the "de.weltalor.umd.PERMISSIONS"
 * SharedPreferences file that a request was made. checkAndNotifyPermissions combines both
 * permission groups and reports the outcome to EnvironmentStateMachine. hasAnyPendingPermission
 * uses the stored flag and the rationale check to find permissions that are still missing after a
 * request and need no rationale. requestPermissions sets the flag before asking, so the pending
 * check can tell a first launch from a later denial.
 */
package de.weltalor.umd.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.os.BluetoothFactory
import de.weltalor.umd.statehandler.EnvironmentStateEvent
import de.weltalor.umd.statehandler.EnvironmentStateMachine

internal class PermissionChecker : PermissionApi {

    /**
     * Both are looked up once, when the checker is constructed.
     */
    private val permissionService = ServiceLocator.permissionHelper
    private val preferencesProvider = BluetoothFactory.sharedPreferencesProvider

    /**
     * Check if a given permission is still denied after the permissions were requested.
     * @return `true` if the given permission is not granted, the permissions were already requested
     *         and no rationale is to be shown
     *         `false` otherwise
     */
    private fun isPermissionPending(activity: Activity, permission: String) =
            !permissionService.hasPermission(activity, permission) and wasPermissionsRequested(activity) and
            !permissionService.shouldShowRationale(activity, permission)

    /**
     * The flag defaults to false when it was never written, so before the first request no
     * permission counts as pending.
     */
    private fun wasPermissionsRequested(activity: Activity) =
        preferencesProvider
            .getSharedPreferences(activity, "de.weltalor.umd.PERMISSIONS")
            .getBoolean("permissionsRequested", false)

    override fun checkAndNotifyPermissions(context: Context): Boolean {
        // The infix `and` evaluates both groups even when the first is false; granted means all
        // four permissions are held.
        val hasPermissions = hasLocationPermissions(context) and hasPhonePermissions(context)
        // Each call reports exactly one of the two events, even if the result is unchanged since
        // the last call.
        if (hasPermissions) EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.PERMISSIONS_GRANTED)
        else EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.PERMISSIONS_NOT_GRANTED)
        return hasPermissions
    }

    override fun hasPhonePermissions(context: Context): Boolean {
        return  permissionService.hasPermission(context, Manifest.permission.CALL_PHONE) and
                permissionService.hasPermission(context, Manifest.permission.READ_PHONE_STATE)
    }

    override fun hasLocationPermissions(context: Context): Boolean {
        return  permissionService.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) and
                permissionService.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * @param activity used to check the permissions
     * @return `true` if at least one permission is pending as described in [isPermissionPending]
     *         `false` otherwise
     */
    override fun hasAnyPendingPermission(activity: Activity) =
            isPermissionPending(activity, Manifest.permission.ACCESS_COARSE_LOCATION) or
                    /**
                     * The infix `or` evaluates all four checks; for example, if only CALL_PHONE is
                     * pending, the result is true.
                     */
                    isPermissionPending(activity, Manifest.permission.ACCESS_FINE_LOCATION) or
                    isPermissionPending(activity, Manifest.permission.CALL_PHONE) or
                    isPermissionPending(activity, Manifest.permission.READ_PHONE_STATE)

    private fun savePermissionsRequested(activity: Activity) =
            preferencesProvider
                .getSharedPreferences(activity, "de.weltalor.umd.PERMISSIONS")
                .edit()
                .putBoolean("permissionsRequested", true)
                .apply()

    override fun requestPermissions(activity: Activity, requestCode: Int) {
        // Saved before the dialog is requested, so the pending check treats later denials as
        // already requested.
        savePermissionsRequested(activity)
        // All four permissions are requested together, whichever of them are already granted.
        permissionService.requestPermissions(
            activity,
            requestCode,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION)
    }

}
