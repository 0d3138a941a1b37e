/*
 * Declares the Room queries for stored sensors, keyed by account sid and by account sid plus MAC
 * address. Lookups return a single sensor, or null when nothing matches. Writes return the new row
 * id or the number of deleted rows.
 */
package de.weltalor.umd.layer.model.database.sensor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

/**
 * Data access object (DAO) for the {@link Sensor}
 */
@Dao
public interface SensorDao {

	/**
	 * With REPLACE, a row that conflicts on a unique key is removed and the given sensor is stored
	 * in its place.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	Long insert(Sensor sensor);

	@Update
	void update(Sensor sensor);

	/**
	 * When an account has several sensors, only the first row the query yields is returned.
	 */
	@Query("SELECT * FROM Sensor WHERE AccountSid = :accountSID")
	Sensor findByAccountSid(long accountSID);

	/**
	 * @param accountSID account foreign key sid
	 * @return number of deleted rows
	 */
	@Query("DELETE FROM Sensor WHERE AccountSid = :accountSID")
	int deleteByAccountSid(final long accountSID);

	@Query("SELECT * FROM Sensor WHERE AccountSid = :accountSID AND MacAddress = :macAddress")
	Sensor findByAccountSidAndMacAddress(long accountSID, String macAddress);

	@Query("SELECT EXISTS(SELECT Sid FROM Sensor WHERE AccountSid = :accountSID LIMIT 1)")
	boolean existsByAccountSid(long accountSID);

	@Query("SELECT EXISTS(SELECT Sid FROM Sensor WHERE AccountSid = :accountSID AND MacAddress = :macAddress LIMIT 1)")
	boolean existsByAccountSidAndMacAddress(final long accountSID, final String macAddress);

}
