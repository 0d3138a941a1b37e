/*
 * Supplies the device identity and connection class for API 18 and later on top of the shared
 * phone service base; the API 26 and API 29 variants extend it and override only getDeviceId. The
 * device ID comes first from the telephony device ID and falls back to the base class's
 * getAndroidId when that value is null or blank. A SecurityException, raised for example when the
 * phone permission is missing, is logged and yields an empty string that callers must handle.
 */
package de.weltalor.umd.phone.api18

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import de.weltalor.umd.layer.model.phone.PhoneNetworkClass
import de.weltalor.umd.f.b.b.e.phone.AbstractPhoneOsService
import de.weltalor.umd.util.Logger

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
open class PhoneOSServiceApi18 : AbstractPhoneOsService() {

    @SuppressLint("HardwareIds")
    override fun getDeviceId(context: Context): String {
        val tManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var devID = ""
        try {
            devID = tManager.deviceId ?: ""
            if (devID.isNullOrBlank()) {
                // This fallback sits inside the try, so a SecurityException raised here also ends
                // in an empty string.
                devID = getAndroidId(context)
            }
        } catch (ex: SecurityException) {
            Logger.errorWithThrowable(
                "PhoneOSServiceApi18", "Unable to read device ID due to SecurityException! " +
                        ex.message, ex
            )
            devID = ""
        }
        return devID
    }

    override fun getNetworkClass(context: Context): PhoneNetworkClass {
        val manager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        // With no active network, networkType is null, matches none of the constants and falls
        // through to UNKNOWN.
        val networkType = info?.type
        return if (networkType == ConnectivityManager.TYPE_WIFI) {
            PhoneNetworkClass.WIFI
        } else if (networkType == ConnectivityManager.TYPE_MOBILE || networkType == ConnectivityManager.TYPE_MOBILE_DUN || networkType == ConnectivityManager.TYPE_MOBILE_HIPRI || networkType == ConnectivityManager.TYPE_MOBILE_MMS || networkType == ConnectivityManager.TYPE_MOBILE_SUPL) {
            // Mobile connection types are resolved further by the base service
            getMobileNetworkClass(context)
        } else {
            PhoneNetworkClass.UNKNOWN
        }
    }
}
