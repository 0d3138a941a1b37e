package de.weltalor.umd.app.support.build

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

/**
 * Facts about this app build and the phone it runs on. Read once by [initialize], which
 * AppRepository calls when it is created.
 */
object BuildInfo {

    var appName: String = ""
        private set

    var packageName: String = ""
        private set

    /**
     * The Android ID of the phone.
     */
    var deviceId: String = ""
        private set

    var appVersionName: String = ""
        private set

    /**
     * The version code of the installed app.
     */
    var buildNumber: Int = 0
        private set

    val sdkVersion: Int
        get() = Build.VERSION.SDK_INT

    val osVersion: String
        get() = Build.VERSION.RELEASE ?: ""

    val manufacturer: String
        get() = Build.MANUFACTURER ?: ""

    val model: String
        get() = Build.MODEL ?: ""

    @SuppressLint("HardwareIds")
    @Suppress("DEPRECATION")
    fun initialize(context: Context) {
        packageName = context.packageName
        appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            appVersionName = packageInfo.versionName ?: "unknown"
            buildNumber = packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            appVersionName = "unknown"
            buildNumber = 0
        }
    }
}
