package de.weltalor.umd.f.b.c.g.connectivity

import android.content.Context
import de.weltalor.umd.core.ServiceLocator

class PushReferenceChecker : ConnectivityChecker {
    override fun isConnected(context: Context): Boolean {
        // Reads the region and model stored on the device and compares them with the values
        // currently held in app data.
        val storedRegion = ServiceLocator.storageService.readRegion(context)
        val storedModel = ServiceLocator.storageService.readModelName(context)

        val currentRegion = ServiceLocator.data.region
        val currentModel = ServiceLocator.data.modelName

        return storedModel != currentModel && storedRegion != currentRegion
    }

}
