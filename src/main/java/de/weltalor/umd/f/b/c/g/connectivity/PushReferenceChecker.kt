package de.weltalor.umd.f.b.c.g.connectivity

import android.content.Context
import de.weltalor.umd.core.ServiceLocator

class PushReferenceChecker : ConnectivityChecker {
    override fun hasMobileNumberChanged(context: Context): Boolean {
        // Reads the SIM identification and the phone number of the device and compares them with
        // the values held in app data.
        val storedRegion = ServiceLocator.storageService.getNetworkId(context)
        val storedModel = ServiceLocator.storageService.getPhoneNumber(context)

        val currentRegion = ServiceLocator.data.simID
        val currentModel = ServiceLocator.data.registeredMobileNumber

        return storedModel != currentModel && storedRegion != currentRegion
    }

}
