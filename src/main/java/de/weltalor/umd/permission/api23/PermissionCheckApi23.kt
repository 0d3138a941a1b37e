/*
 * Checks and requests runtime permissions on API 23 and newer by calling the platform and AndroidX
 * compat methods. The outcome of a request arrives later in the activity's result callback, under
 * the given requestCode.
 */
package de.weltalor.umd.permission.api23

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import de.weltalor.umd.f.b.b.d.permission.PermissionHelper

@RequiresApi(Build.VERSION_CODES.M)
class PermissionCheckApi23 : PermissionHelper {

	/**
	 * A denied permission gives false; only PERMISSION_GRANTED gives true.
	 */
	override fun hasPermission(context: Context, permissionName: String): Boolean {
		return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED
	}

	override fun shouldShowRationale(activity: Activity, permissionName: String): Boolean {
		return activity.shouldShowRequestPermissionRationale(permissionName)
	}

	override fun requestPermissions(activity: Activity, requestCode: Int, vararg permissionNames: String) {
		ActivityCompat.requestPermissions(activity, permissionNames, requestCode)
	}
}
