package de.weltalor.umd.layer.model.database.supportLog;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/**
 * Interacts with the database and provides the SupportLog entries.
 *
 */
@Dao
public interface SupportLogDao {

    /**
     * Inserts one SupportLog into the database.
     *
     * @param log an entity containing log data.
     * @return Returns the new corresponding database id.
     */
    @Insert
    Long insert(SupportLog log);

    /**
     * Reads all SupportLogs from database with a time at or after the given timestamp.
     *
     * @param from a timestamp.
     * @return Returns a list of SupportLog entities.
     */
    @Query("SELECT * FROM SupportLog WHERE Time >= :from")
    List<SupportLog> getLogsSince(long from);

    /**
     * Deletes all SupportLogs older than a given timestamp.
     *
     * @param before  a timestamp before which all entities should be deleted.
     */
    @Query("DELETE FROM SupportLog WHERE Time < :before")
    void deleteBefore(long before);
}
