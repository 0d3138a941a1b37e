/*
 * Exposes the sensor DAO operations as plain blocking calls: each method starts runBlocking on the
 * caller's thread, switches to Dispatchers.Default and delegates to the sensorDao() fetched from
 * ServiceLocator at that moment, turning null lookup or insert results into MessageException.
 */
package de.weltalor.umd.layer.model.database.sensor

import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.support.exception.MessageException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class SensorDaoImpl2: SensorDao {

    /**
     * A null id from the delegate becomes a MessageException carrying the sensor's MAC address.
     */
    override fun insert(sensor: Sensor): Long {
        return runBlocking {
            // runBlocking parks the calling thread until this Default-dispatcher block finishes,
            // so callers get a result synchronously; an exception thrown by the delegate
            // propagates out of runBlocking.
            withContext(Dispatchers.Default) {
                ServiceLocator.data.database.sensorDao().insert(sensor)
            }
        } ?: throw MessageException("SensorDAO: Unable to insert with "+sensor.macAddress)
    }

    override fun existsByAccountSidAndMacAddress(accountSid: Long, macAddress: String): Boolean {
        return runBlocking {
            withContext(Dispatchers.Default) {
                ServiceLocator.data.database.sensorDao().existsByAccountSidAndMacAddress(accountSid, macAddress)
            }
        }
    }

    override fun update(sensor: Sensor) {
        return runBlocking {
            withContext(Dispatchers.Default) {
                ServiceLocator.data.database.sensorDao().update(sensor)
            }
        }
    }

    /**
     * Throws MessageException with the account sid when the delegate finds nothing.
     */
    override fun findByAccountSid(accountSid: Long): Sensor {
        return runBlocking {
            withContext(Dispatchers.Default) {
                ServiceLocator.data.database.sensorDao().findByAccountSid(accountSid)
            }
        } ?: throw MessageException("SensorDAO: Unable to getByMacAddress with "+accountSid)
    }

    /**
     * The delegate's Int result is passed through unchanged.
     */
    override fun deleteByAccountSid(accountSid: Long): Int {
        return runBlocking {
            withContext(Dispatchers.Default) {
                ServiceLocator.data.database.sensorDao().deleteByAccountSid(accountSid)
            }
        }
    }

    /**
     * A null match throws MessageException naming both keys, e.g. sid 7 and "AA" gives a message
     * ending "with 7 and AA".
     */
    override fun findByAccountSidAndMacAddress(accountSid: Long, macAddress: String): Sensor {
        return runBlocking {
            withContext(Dispatchers.Default) {
                ServiceLocator.data.database.sensorDao().findByAccountSidAndMacAddress(accountSid, macAddress)
            }
        } ?: throw MessageException("SensorDAO: Unable to getByMacAddress with "+accountSid+" and "+macAddress)
    }

    override fun existsByAccountSid(accountSid: Long): Boolean {
        return runBlocking {
            withContext(Dispatchers.Default) {
                ServiceLocator.data.database.sensorDao().existsByAccountSid(accountSid)
            }
        }
    }
}
