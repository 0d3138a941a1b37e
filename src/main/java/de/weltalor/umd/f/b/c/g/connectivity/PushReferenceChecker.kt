package de.weltalor.umd.f.b.c.g.connectivity

import android.content.Context
import de.weltalor.umd.core.ServiceLocator

class PushReferenceChecker : ConnectivityChecker {
    override fun hasMobileNumberChanged(context: Context): Boolean {
        // Reads the SIM identification and the phone number of the device and compares them with
        // the values held in app data.
        val deviceSimId = ServiceLocator.storageService.getNetworkId(context)
        val devicePhoneNumber = ServiceLocator.storageService.getPhoneNumber(context)

        val registeredSimId = ServiceLocator.data.simID
        val registeredPhoneNumber = ServiceLocator.data.registeredMobileNumber

        return devicePhoneNumber != registeredPhoneNumber && deviceSimId != registeredSimId
    }

}
