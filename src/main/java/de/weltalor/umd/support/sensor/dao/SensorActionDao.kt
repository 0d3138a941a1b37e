package de.weltalor.umd.support.sensor.dao

import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Data Access Object for SensorActions.
 */
class SensorActionDao : InteractionLogDao {

    // Blocks until the insert, run on the default dispatcher, has finished; -1 if nothing was inserted.
    override fun insert(sensorAction: AccountStateChange): Long? {
        return runBlocking {
            withContext(Dispatchers.Default) {
                ServiceLocator.data.database.secondaryDao().insert(sensorAction)
            }
        } ?: let {
            // Reached only when the database call yields null; the account and sensor sids are
            // logged so the failed action can be traced.
            Logger.verbose("SupportLogDAO", "Unable to insert SensorAction: ${sensorAction.accountSid} | ${sensorAction.sensorSid}")
            -1L
        }
    }
}
