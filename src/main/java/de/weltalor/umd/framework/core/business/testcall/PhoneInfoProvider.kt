package de.weltalor.umd.framework.core.business.testcall

import android.content.Context
import de.weltalor.umd.R
import de.weltalor.umd.framework.core.business.ServiceLocator
import de.weltalor.umd.framework.core.system.SystemServiceLocator
import de.weltalor.umd.framework.core.system.phone.BluetoothPhoneInfo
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
    private val service: BluetoothPhoneInfo = SystemServiceLocator.getPhoneService()

    @Throws(UnsupportedEncodingException::class)
    override fun sendTestCall(context: Context) {
        // The number dialled comes from a string resource.
        service.setPhoneValue(context, context.getString(R.string.test_call_number))
    }

    override fun getNetworkId(context: Context): String {
        return service.getPhoneNumber(context)
    }

    override fun getPhoneNumber(context: Context): String {
        val deviceId = service.getDeviceId(context)
        // An empty device id falls back to the stored default number.
        if (deviceId.isEmpty()) {
            // no device id available, fall back to the stored value
            return ServiceLocator.getData().getDefaultPhoneNumber()
        }
        return deviceId
    }

    override fun getDeviceToken(context: Context): String {
        val simSerial = service.getSimSerial(context)
        // Client number "123" with SIM serial "ABC" gives "G-123-ABC".
        return String.format("G-%s-%s", ServiceLocator.getData().getClientNumber(), simSerial)
    }

    override fun getNetworkClass(context: Context): PhoneNetworkClass {
        return service.getNetworkClass(context)
    }
}
