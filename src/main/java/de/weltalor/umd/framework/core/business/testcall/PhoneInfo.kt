package de.weltalor.umd.framework.core.business.testcall

import android.content.Context
import de.weltalor.umd.layer.model.phone.PhoneNetworkClass
import java.io.UnsupportedEncodingException

/**
 * Information about the current phone and its SIM, and the test call of the function test
 * (held by core.ServiceLocator.storageService).
 */
interface PhoneInfo {

    /**
     * Dials the test call number.
     */
    @Throws(UnsupportedEncodingException::class)
    fun sendTestCall(context: Context)

    /**
     * @return the identification of the inserted SIM (operator, serial, operator name, country)
     */
    fun getNetworkId(context: Context): String

    /**
     * @return the line 1 number of the phone, or the stored default number if there is none
     */
    fun getPhoneNumber(context: Context): String

    /**
     * @return a new app device id made from the client number and the SIM serial
     */
    fun getDeviceToken(context: Context): String

    fun getNetworkClass(context: Context): PhoneNetworkClass
}
