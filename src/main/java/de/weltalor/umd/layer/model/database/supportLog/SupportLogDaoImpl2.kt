/*
 * Blocking wrapper over the database's SupportLogDao: each method runs the Room call on
 * Dispatchers.Default and holds the calling thread until it returns.
 */
package de.weltalor.umd.layer.model.database.supportLog

import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class SupportLogDaoImpl2 : SupportLogDao {
    override fun insert(supportLog: SupportLog): Long {
        // runBlocking stalls the caller, including the main thread, until the insert finishes.
        var id: Long? = runBlocking {
            withContext(Dispatchers.Default) {
                ServiceLocator.data.database.supportLogDao().insert(supportLog)
            }
        }
        // A null insert result is logged with the entry's time and type.
        if (id == null) {
            Logger.verbose(
                "SupportLogDAO",
                "Unable to insert SupportLogEntry: ${supportLog.time} | ${supportLog.type}"
            )
            // Callers get -1 as the id when none came back.
            id = -1L
        }
        return id
    }

    override fun getLogsSince(time: Long): List<SupportLog> {
        // A null query result becomes an empty list, so callers never receive null.
        return runBlocking {
            withContext(Dispatchers.Default) {
                ServiceLocator.data.database.supportLogDao().getLogsSince(time)
            }
        } ?: ArrayList()
    }

    override fun deleteBefore(time: Long) {
        runBlocking {
            withContext(Dispatchers.Default) {
                ServiceLocator.data.database.supportLogDao().deleteBefore(time)
            }
        }
    }
}
