package de.weltalor.umd.framework.core.business.testcall

import android.content.Context
import de.weltalor.umd.R
import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.f.b.b.e.phone.PhoneInfoProvider as BluetoothPhoneInfo
import de.weltalor.umd.layer.model.phone.PhoneNetworkClass
import java.io.UnsupportedEncodingException

/**
 * Class that provides information about the current phone.
 */
class PhoneInfoProvider : PhoneInfo {

    /**
     * The phone service is looked up once, when the provider is created, and reused for every
     * call.
     */
    private val service: BluetoothPhoneInfo = ServiceLocator.phoneService

    @Throws(UnsupportedEncodingException::class)
    override fun sendTestCall(context: Context) {
        // The number dialled comes from a string resource.
        service.setPhoneValue(context, context.getString(R.string.test_call_number))
    }

    override fun getNetworkId(context: Context): String {
        return service.getPhoneNumber(context)
    }

    override fun getPhoneNumber(context: Context): String {
        val deviceId = service.getLine1Number(context)
        // An empty line 1 number falls back to the stored default number.
        if (deviceId.isEmpty()) {
            // no line 1 number available, fall back to the stored value
            return ServiceLocator.data.registeredMobileNumber
        }
        return deviceId
    }

    override fun getDeviceToken(context: Context): String {
        val simSerial = service.getSimSerial(context)
        // Client number "123" with SIM serial "ABC" gives "G-123-ABC".
        return String.format("G-%s-%s", ServiceLocator.data.activeServerAccountID, simSerial)
    }

    override fun getNetworkClass(context: Context): PhoneNetworkClass {
        return service.getNetworkClass(context)
    }
}
