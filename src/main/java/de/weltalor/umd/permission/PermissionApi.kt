package de.weltalor.umd.permission

import android.app.Activity
import android.content.Context

/**
 * Runtime permissions the app needs (phone and location), held by core.ServiceLocator.locationService.
 */
interface PermissionApi {

    /**
     * Reports PERMISSIONS_GRANTED or PERMISSIONS_NOT_GRANTED to the state machine.
     *
     * @return true if the phone and the location permissions are granted
     */
    fun checkAndNotifyPermissions(context: Context): Boolean

    fun hasPhonePermissions(context: Context): Boolean

    fun hasLocationPermissions(context: Context): Boolean

    /**
     * @return true if a permission is still denied after it was requested and no rationale is shown
     */
    fun hasAnyPendingPermission(activity: Activity): Boolean

    fun requestPermissions(activity: Activity, requestCode: Int)
}
