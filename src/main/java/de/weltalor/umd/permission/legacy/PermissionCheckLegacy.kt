/*
 * Permission helper for devices without runtime permissions: it reports every permission as
 * granted, never asks for a rationale and requests nothing.
 */
package de.weltalor.umd.permission.legacy

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import de.weltalor.umd.f.b.b.d.permission.PermissionHelper

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class PermissionCheckLegacy : PermissionHelper {

	override fun hasPermission(context: Context, permissionName: String): Boolean {
		return true
	}

	override fun shouldShowRationale(activity: Activity, permissionName: String): Boolean {
		return false
	}

	/**
	 * The body is empty, so nothing is requested and requestCode is ignored.
	 */
	override fun requestPermissions(activity: Activity, requestCode: Int, vararg permissionNames: String) {

	}
}
