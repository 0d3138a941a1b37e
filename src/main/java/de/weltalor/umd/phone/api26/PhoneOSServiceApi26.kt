/*
 * Replaces the API 18 device ID lookup with a chain: IMEI first, then MEID when IMEI is null or
 * blank, then the Android ID. A SecurityException at any step is logged and returns an empty
 * string, while network classification is inherited unchanged.
 */
package de.weltalor.umd.phone.api26

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import de.weltalor.umd.phone.api18.PhoneOSServiceApi18
import de.weltalor.umd.util.Logger

@RequiresApi(Build.VERSION_CODES.O)
open class PhoneOSServiceApi26 : PhoneOSServiceApi18() {

    @SuppressLint("HardwareIds")
    override fun getDeviceId(context: Context): String {
        val tManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var devID = ""
        try {
            devID = tManager.imei ?: ""
            if (devID.isNullOrBlank()) {
                devID = tManager.meid ?: ""
            }
            // This is checked again after the MEID attempt, so the Android ID is used only when
            // both telephony IDs are missing.
            if (devID.isNullOrBlank()) {
                devID = getAndroidId(context)
            }
        } catch (ex: SecurityException) {
            Logger.errorWithThrowable(
                "PhoneOSServiceApi26",
                "Unable to read device ID due to SecurityException! " + ex.message,
                ex
            )
            devID = ""
        }
        return devID
    }
}
