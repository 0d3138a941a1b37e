/*
 * Implements the sensor queries against a RoomDatabase. The constructor builds three reusable
 * statements: an insert, an update and a delete by account. Insert, update and delete each run
 * inside a database transaction that commits only if the statement finishes without throwing. Each
 * read borrows a pooled query, binds its arguments and runs it through DBUtil. It maps at most the
 * first row, then closes the cursor and returns the query to the pool even when mapping throws.
 * One state converter turns the enum into an int on write and back on read.
 */
package de.weltalor.umd.layer.model.database.sensor;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.weltalor.umd.layer.model.database.sensor.converter.SensorStateConverter;

@SuppressWarnings("unchecked")
public final class SensorDaoImpl implements SensorDao {
  /**
   * Every statement runs against this database, and its begin, mark-successful and end calls
   * bracket each write.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by every insert; it binds a Sensor into the INSERT OR
   * REPLACE statement.
   */
  private final EntityInsertionAdapter __insertionAdapterOfSensor;

  /**
   * Shared by both adapters and both find methods, so the int written by toInt must map back to
   * the same state through fromInt.
   */
  private final SensorStateConverter __sensorStateConverter = new SensorStateConverter();

  /**
   * Built once; it binds a Sensor into an UPDATE that matches its row by Sid.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSensor;

  /**
   * Compiled once and shared across calls to deleteByAccountSid, which must acquire it and release
   * it around each use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByAccountSid;

  public SensorDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSensor = new EntityInsertionAdapter<Sensor>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores a Sid of 0 as NULL, so 0 counts as no key (Sid 7 stays 7). OR
        // REPLACE deletes any row that conflicts on a unique key and inserts this one in its
        // place.
        return "INSERT OR REPLACE INTO `Sensor` (`Sid`,`AccountSid`,`RegistrationDate`,`HardwareVersion`,`FirmwareVersionMajor`,`FirmwareVersionMinor`,`ProtocolVersion`,`State`,`MacAddress`,`RegisteredInBackend`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sensor value) {
        // Placeholder indexes 1 to 10 follow the column order in createQuery. Reordering one
        // without the other writes values into the wrong columns.
        stmt.bindLong(1, value.getSid());
        stmt.bindLong(2, value.getAccountSid());
        stmt.bindLong(3, value.getRegistrationDate());
        // Each nullable text field is checked first, so a null field is stored as SQL NULL.
        if (value.getHardwareVersion() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getHardwareVersion());
        }
        if (value.getFirmwareVersionMajor() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFirmwareVersionMajor());
        }
        if (value.getFirmwareVersionMinor() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFirmwareVersionMinor());
        }
        if (value.getProtocolVersion() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getProtocolVersion());
        }
        // State is stored as the int that the converter produces.
        stmt.bindLong(8, __sensorStateConverter.toInt(value.getState()));
        if (value.getMacAddress() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMacAddress());
        }
        // The boolean is stored as 1 or 0, and reads turn any nonzero value back into true.
        stmt.bindLong(10, value.isRegisteredInBackend() ? 1L : 0L);
      }
    };
    this.__updateAdapterOfSensor = new EntityDeletionOrUpdateAdapter<Sensor>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT stops the statement on a constraint violation. Because the WHERE clause matches
        // on Sid, a sensor whose Sid has no row changes nothing.
        return "UPDATE OR ABORT `Sensor` SET `Sid` = ?,`AccountSid` = ?,`RegistrationDate` = ?,`HardwareVersion` = ?,`FirmwareVersionMajor` = ?,`FirmwareVersionMinor` = ?,`ProtocolVersion` = ?,`State` = ?,`MacAddress` = ?,`RegisteredInBackend` = ? WHERE `Sid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sensor value) {
        stmt.bindLong(1, value.getSid());
        stmt.bindLong(2, value.getAccountSid());
        stmt.bindLong(3, value.getRegistrationDate());
        if (value.getHardwareVersion() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getHardwareVersion());
        }
        if (value.getFirmwareVersionMajor() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFirmwareVersionMajor());
        }
        if (value.getFirmwareVersionMinor() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFirmwareVersionMinor());
        }
        if (value.getProtocolVersion() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getProtocolVersion());
        }
        stmt.bindLong(8, __sensorStateConverter.toInt(value.getState()));
        if (value.getMacAddress() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMacAddress());
        }
        stmt.bindLong(10, value.isRegisteredInBackend() ? 1L : 0L);
        // The eleventh placeholder is the WHERE Sid. It gets the same value as placeholder 1, so
        // the matched row keeps its Sid.
        stmt.bindLong(11, value.getSid());
      }
    };
    // Compiled once for this delete and handed out through acquire and release.
    this.__preparedStmtOfDeleteByAccountSid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Sensor WHERE AccountSid = ?";
        return _query;
      }
    };
  }

  @Override
  public Long insert(Sensor sensor) {
    // Guards against calling this blocking write from inside a suspending Room transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the inserted row, which is boxed into a Long on return.
      long _result = __insertionAdapterOfSensor.insertAndReturnId(sensor);
      // The transaction commits only if this runs. If the insert throws, endTransaction in the
      // finally block rolls it back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public boolean existsByAccountSidAndMacAddress(long accountSID, String macAddress) {
    // EXISTS always yields one row holding 0 or 1, and LIMIT 1 stops the search at the first
    // match.
    final String _sql = "SELECT EXISTS(SELECT Sid FROM Sensor WHERE AccountSid = ? AND MacAddress = ? LIMIT 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountSID);
    _argIndex = 2;
    // A null MAC is bound as NULL. In SQL, MacAddress = NULL is never true, so a null MAC makes
    // this method return false.
    if (macAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, macAddress);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      // Falls back to false if the cursor has no row.
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      // Closing the cursor and returning the query to the pool happen even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(Sensor sensor) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the update for this sensor. The count of changed rows is not returned, so an
      // unmatched Sid goes unnoticed.
      __updateAdapterOfSensor.handle(sensor);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Sensor findByAccountSid(long accountSID) {
    // Each column is aliased to the exact name that getColumnIndexOrThrow looks up below.
    final String _sql = "SELECT `Sensor`.`Sid` AS `Sid`, `Sensor`.`AccountSid` AS `AccountSid`, `Sensor`.`RegistrationDate` AS `RegistrationDate`, `Sensor`.`HardwareVersion` AS `HardwareVersion`, `Sensor`.`FirmwareVersionMajor` AS `FirmwareVersionMajor`, `Sensor`.`FirmwareVersionMinor` AS `FirmwareVersionMinor`, `Sensor`.`ProtocolVersion` AS `ProtocolVersion`, `Sensor`.`State` AS `State`, `Sensor`.`MacAddress` AS `MacAddress`, `Sensor`.`RegisteredInBackend` AS `RegisteredInBackend` FROM Sensor WHERE AccountSid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountSID);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Throws if a named column is absent from the result.
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "Sid");
      final int _cursorIndexOfAccountSid = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountSid");
      final int _cursorIndexOfRegistrationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "RegistrationDate");
      final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "HardwareVersion");
      final int _cursorIndexOfFirmwareVersionMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "FirmwareVersionMajor");
      final int _cursorIndexOfFirmwareVersionMinor = CursorUtil.getColumnIndexOrThrow(_cursor, "FirmwareVersionMinor");
      final int _cursorIndexOfProtocolVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "ProtocolVersion");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "State");
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "MacAddress");
      final int _cursorIndexOfRegisteredInBackend = CursorUtil.getColumnIndexOrThrow(_cursor, "RegisteredInBackend");
      final Sensor _result;
      // Only the first row is mapped, and any further rows for the account are ignored. With no
      // row at all the method returns null.
      if(_cursor.moveToFirst()) {
        final long _tmpSid;
        _tmpSid = _cursor.getLong(_cursorIndexOfSid);
        final long _tmpAccountSid;
        _tmpAccountSid = _cursor.getLong(_cursorIndexOfAccountSid);
        final long _tmpRegistrationDate;
        _tmpRegistrationDate = _cursor.getLong(_cursorIndexOfRegistrationDate);
        final String _tmpHardwareVersion;
        _tmpHardwareVersion = _cursor.getString(_cursorIndexOfHardwareVersion);
        final String _tmpFirmwareVersionMajor;
        _tmpFirmwareVersionMajor = _cursor.getString(_cursorIndexOfFirmwareVersionMajor);
        final String _tmpFirmwareVersionMinor;
        _tmpFirmwareVersionMinor = _cursor.getString(_cursorIndexOfFirmwareVersionMinor);
        final String _tmpProtocolVersion;
        _tmpProtocolVersion = _cursor.getString(_cursorIndexOfProtocolVersion);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfState);
        final SensorState _tmpState;
        // Turns the stored int back into a SensorState through the same converter that wrote it.
        _tmpState = __sensorStateConverter.fromInt(_tmp);
        final String _tmpMacAddress;
        _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        final boolean _tmpRegisteredInBackend;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfRegisteredInBackend);
        _tmpRegisteredInBackend = _tmp_1 != 0;
        // The constructor arguments follow the column order of the SELECT, so both must change
        // together.
        _result = new Sensor(_tmpSid,_tmpAccountSid,_tmpRegistrationDate,_tmpHardwareVersion,_tmpFirmwareVersionMajor,_tmpFirmwareVersionMinor,_tmpProtocolVersion,_tmpState,_tmpMacAddress,_tmpRegisteredInBackend);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int deleteByAccountSid(long accountSID) {
    __db.assertNotSuspendingTransaction();
    // Acquire hands out the shared compiled statement, and it must be released in the finally
    // block below.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAccountSid.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, accountSID);
    __db.beginTransaction();
    try {
      // Returns the number of rows removed, for example 3 when the account has three sensors, or 0
      // when it has none.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction has ended, so the next caller gets a
      // statement with no bindings in use.
      __preparedStmtOfDeleteByAccountSid.release(_stmt);
    }
  }

  @Override
  public Sensor findByAccountSidAndMacAddress(long accountSID, String macAddress) {
    final String _sql = "SELECT `Sensor`.`Sid` AS `Sid`, `Sensor`.`AccountSid` AS `AccountSid`, `Sensor`.`RegistrationDate` AS `RegistrationDate`, `Sensor`.`HardwareVersion` AS `HardwareVersion`, `Sensor`.`FirmwareVersionMajor` AS `FirmwareVersionMajor`, `Sensor`.`FirmwareVersionMinor` AS `FirmwareVersionMinor`, `Sensor`.`ProtocolVersion` AS `ProtocolVersion`, `Sensor`.`State` AS `State`, `Sensor`.`MacAddress` AS `MacAddress`, `Sensor`.`RegisteredInBackend` AS `RegisteredInBackend` FROM Sensor WHERE AccountSid = ? AND MacAddress = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountSID);
    _argIndex = 2;
    // A null MAC matches no row, so the method then returns null.
    if (macAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, macAddress);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "Sid");
      final int _cursorIndexOfAccountSid = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountSid");
      final int _cursorIndexOfRegistrationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "RegistrationDate");
      final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "HardwareVersion");
      final int _cursorIndexOfFirmwareVersionMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "FirmwareVersionMajor");
      final int _cursorIndexOfFirmwareVersionMinor = CursorUtil.getColumnIndexOrThrow(_cursor, "FirmwareVersionMinor");
      final int _cursorIndexOfProtocolVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "ProtocolVersion");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "State");
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "MacAddress");
      final int _cursorIndexOfRegisteredInBackend = CursorUtil.getColumnIndexOrThrow(_cursor, "RegisteredInBackend");
      final Sensor _result;
      // At most one sensor is returned even if several rows match. With no match the result is
      // null.
      if(_cursor.moveToFirst()) {
        final long _tmpSid;
        _tmpSid = _cursor.getLong(_cursorIndexOfSid);
        final long _tmpAccountSid;
        _tmpAccountSid = _cursor.getLong(_cursorIndexOfAccountSid);
        final long _tmpRegistrationDate;
        _tmpRegistrationDate = _cursor.getLong(_cursorIndexOfRegistrationDate);
        final String _tmpHardwareVersion;
        _tmpHardwareVersion = _cursor.getString(_cursorIndexOfHardwareVersion);
        final String _tmpFirmwareVersionMajor;
        _tmpFirmwareVersionMajor = _cursor.getString(_cursorIndexOfFirmwareVersionMajor);
        final String _tmpFirmwareVersionMinor;
        _tmpFirmwareVersionMinor = _cursor.getString(_cursorIndexOfFirmwareVersionMinor);
        final String _tmpProtocolVersion;
        _tmpProtocolVersion = _cursor.getString(_cursorIndexOfProtocolVersion);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfState);
        final SensorState _tmpState;
        _tmpState = __sensorStateConverter.fromInt(_tmp);
        final String _tmpMacAddress;
        _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        final boolean _tmpRegisteredInBackend;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfRegisteredInBackend);
        _tmpRegisteredInBackend = _tmp_1 != 0;
        _result = new Sensor(_tmpSid,_tmpAccountSid,_tmpRegistrationDate,_tmpHardwareVersion,_tmpFirmwareVersionMajor,_tmpFirmwareVersionMinor,_tmpProtocolVersion,_tmpState,_tmpMacAddress,_tmpRegisteredInBackend);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean existsByAccountSid(long accountSID) {
    final String _sql = "SELECT EXISTS(SELECT Sid FROM Sensor WHERE AccountSid = ? LIMIT 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountSID);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        // Column 0 holds the EXISTS value, where 1 means at least one sensor exists for the
        // account.
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
