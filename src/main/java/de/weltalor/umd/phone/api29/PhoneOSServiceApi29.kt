/*
 * From API 29 on, the device ID comes only from the base class's Android ID, and no telephony
 * identifier is read. Any exception is caught and logged, and the method then returns an empty
 * string.
 */
package de.weltalor.umd.phone.api29

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import de.weltalor.umd.phone.api26.PhoneOSServiceApi26
import de.weltalor.umd.util.Logger

@RequiresApi(Build.VERSION_CODES.Q)
class PhoneOSServiceApi29 : PhoneOSServiceApi26() {

    @SuppressLint("HardwareIds")
    override fun getDeviceId(context: Context): String {
        var devID = ""
        try {
            devID = getAndroidId(context)
        } catch (ex: Exception) {
            Logger.errorWithThrowable(
                "PhoneOSServiceApi29",
                "Unable to read device ID due to SecurityException! " + ex.message,
                ex
            )
        }

        return devID
    }
}
