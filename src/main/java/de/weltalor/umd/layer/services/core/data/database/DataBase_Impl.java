/*
 * Room database for the Account, Sensor, SupportLog and SensorAction tables at schema version 4.
 * When Room opens the file, it calls createOpenHelper, whose delegate creates the tables, drops
 * them on destructive migration, turns on foreign keys on each open and checks the stored schema
 * against the expected one. createInvalidationTracker tells Room which tables to watch for
 * changes. Each DAO accessor creates its DAO once on first use and shares it through a volatile
 * field. clearAllTables deletes every row in one transaction and must run off the main thread.
 */
package de.weltalor.umd.layer.services.core.data.database;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import de.weltalor.umd.layer.model.database.account.AccountDao;
import de.weltalor.umd.layer.model.database.account.RoomAccountDao;
import de.weltalor.umd.layer.model.database.sensor.SensorDao;
import de.weltalor.umd.layer.model.database.sensor.SensorDaoImpl;
import de.weltalor.umd.layer.model.database.supportLog.SupportLogDao;
import de.weltalor.umd.layer.model.database.supportLog.SupportLogDaoImpl;
import de.weltalor.umd.support.sensor.dao.InteractionLogDao;
import de.weltalor.umd.support.sensor.dao.SensorActionDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DataBase_Impl extends DataBase {
  // Null until accountDao() first runs; volatile so the unlocked read in the accessor only ever
  // sees a fully built DAO.
  private volatile AccountDao _accountDao;

  // Backing field for secondaryDao(), filled lazily like the other DAO fields.
  private volatile InteractionLogDao _sensorActionDao;

  private volatile SensorDao _sensorDao;

  private volatile SupportLogDao _supportLogDao;

  // Fails when called on the main thread, because it does blocking writes followed by a VACUUM.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // With checks deferred or off, table order does not matter, even though SensorAction rows
      // point at Account and Sensor with NO ACTION; at commit, every table is empty.
      _db.execSQL("DELETE FROM `Account`");
      _db.execSQL("DELETE FROM `Sensor`");
      _db.execSQL("DELETE FROM `SupportLog`");
      _db.execSQL("DELETE FROM `SensorAction`");
      super.setTransactionSuccessful();
    } finally {
      // Runs on failure as well; without setTransactionSuccessful, endTransaction rolls the
      // deletes back, and enforcement is switched back on either way.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // Writes the WAL back into the main file, then shrinks it. VACUUM is skipped when an outer
      // transaction is still open, since SQLite refuses VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views exist, so both maps stay empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these four table names are tracked, so observers hear of a change only when it is made
    // to one of them.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Account","Sensor","SupportLog","SensorAction");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 4 is compared with the file's version to decide between create, migrate or plain
    // open. The identity hash passed at the end must equal the one written into room_master_table,
    // or opening fails.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The Account table references itself, so deleting a main account also deletes the
        // accounts whose MainAccountSid points to it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Account` (`Sid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `MainAccountSid` INTEGER, `AccountId` TEXT NOT NULL, `Type` INTEGER NOT NULL, `LicensePlate` TEXT, `Alias` TEXT, `ValidFrom` INTEGER NOT NULL, `State` INTEGER NOT NULL, FOREIGN KEY(`MainAccountSid`) REFERENCES `Account`(`Sid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `user_server_account_id` ON `Account` (`AccountId`)");
        // SQLite treats NULLs as distinct in a unique index, so any number of rows with a NULL
        // MainAccountSid or Alias may coexist.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `guest_user` ON `Account` (`MainAccountSid`, `Alias`)");
        // Deleting an Account cascades to its Sensor rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Sensor` (`Sid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `AccountSid` INTEGER NOT NULL, `RegistrationDate` INTEGER NOT NULL, `HardwareVersion` TEXT NOT NULL, `FirmwareVersionMajor` TEXT NOT NULL, `FirmwareVersionMinor` TEXT NOT NULL, `ProtocolVersion` TEXT NOT NULL, `State` INTEGER NOT NULL, `MacAddress` TEXT NOT NULL, `RegisteredInBackend` INTEGER NOT NULL, FOREIGN KEY(`AccountSid`) REFERENCES `Account`(`Sid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Time alone is the key, so two log entries with the same Time value collide.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SupportLog` (`Time` INTEGER NOT NULL, `Type` INTEGER NOT NULL, PRIMARY KEY(`Time`))");
        // NO ACTION here means a delete, even a cascaded one, that leaves SensorAction rows
        // pointing at a missing Account or Sensor fails once foreign keys are on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SensorAction` (`AccountSid` INTEGER NOT NULL, `SensorSid` INTEGER NOT NULL, PRIMARY KEY(`AccountSid`, `SensorSid`), FOREIGN KEY(`AccountSid`) REFERENCES `Account`(`Sid`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`SensorSid`) REFERENCES `Sensor`(`Sid`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the schema identity hash that RoomOpenHelper checks on later opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e9577d5d13ccae7d83898cf99c0048b3')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used on destructive migration; registered callbacks are told only after all four tables
        // are gone.
        _db.execSQL("DROP TABLE IF EXISTS `Account`");
        _db.execSQL("DROP TABLE IF EXISTS `Sensor`");
        _db.execSQL("DROP TABLE IF EXISTS `SupportLog`");
        _db.execSQL("DROP TABLE IF EXISTS `SensorAction`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Called after createAllTables, so callbacks see the empty tables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored before anything else runs, so the tracker and the callbacks
        // work on the open database. SQLite starts every connection with foreign keys off, so each
        // open must enable them.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS sync triggers before a migration, so the migration's changes do not fire
        // them.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each table's expected shape is built and compared with what TableInfo.read finds in the
        // file; the first table that differs ends the check with both descriptions, and Room
        // refuses to open. Column arguments are name, type, NOT NULL, primary key position (0 =
        // not in the key) and default.
        final HashMap<String, TableInfo.Column> _columnsAccount = new HashMap<String, TableInfo.Column>(8);
        _columnsAccount.put("Sid", new TableInfo.Column("Sid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccount.put("MainAccountSid", new TableInfo.Column("MainAccountSid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccount.put("AccountId", new TableInfo.Column("AccountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccount.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccount.put("LicensePlate", new TableInfo.Column("LicensePlate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccount.put("Alias", new TableInfo.Column("Alias", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccount.put("ValidFrom", new TableInfo.Column("ValidFrom", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAccount.put("State", new TableInfo.Column("State", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAccount = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are referenced table, ON DELETE, ON UPDATE, local columns and referenced
        // columns, matching the CASCADE in the DDL.
        _foreignKeysAccount.add(new TableInfo.ForeignKey("Account", "CASCADE", "NO ACTION", Arrays.asList("MainAccountSid"), Arrays.asList("Sid")));
        final HashSet<TableInfo.Index> _indicesAccount = new HashSet<TableInfo.Index>(2);
        _indicesAccount.add(new TableInfo.Index("user_server_account_id", true, Arrays.asList("AccountId")));
        _indicesAccount.add(new TableInfo.Index("guest_user", true, Arrays.asList("MainAccountSid", "Alias")));
        final TableInfo _infoAccount = new TableInfo("Account", _columnsAccount, _foreignKeysAccount, _indicesAccount);
        final TableInfo _existingAccount = TableInfo.read(_db, "Account");
        if (!_infoAccount.equals(_existingAccount)) {
          return new RoomOpenHelper.ValidationResult(false, "Account(de.weltalor.umd.layer.model.database.account.Account).\n"
                  + " Expected:\n" + _infoAccount + "\n"
                  + " Found:\n" + _existingAccount);
        }
        final HashMap<String, TableInfo.Column> _columnsSensor = new HashMap<String, TableInfo.Column>(10);
        _columnsSensor.put("Sid", new TableInfo.Column("Sid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensor.put("AccountSid", new TableInfo.Column("AccountSid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensor.put("RegistrationDate", new TableInfo.Column("RegistrationDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensor.put("HardwareVersion", new TableInfo.Column("HardwareVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensor.put("FirmwareVersionMajor", new TableInfo.Column("FirmwareVersionMajor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensor.put("FirmwareVersionMinor", new TableInfo.Column("FirmwareVersionMinor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensor.put("ProtocolVersion", new TableInfo.Column("ProtocolVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensor.put("State", new TableInfo.Column("State", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensor.put("MacAddress", new TableInfo.Column("MacAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSensor.put("RegisteredInBackend", new TableInfo.Column("RegisteredInBackend", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSensor = new HashSet<TableInfo.ForeignKey>(1);
        // Must keep ON DELETE CASCADE in step with the Sensor DDL, or every open fails validation.
        _foreignKeysSensor.add(new TableInfo.ForeignKey("Account", "CASCADE", "NO ACTION", Arrays.asList("AccountSid"), Arrays.asList("Sid")));
        final HashSet<TableInfo.Index> _indicesSensor = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSensor = new TableInfo("Sensor", _columnsSensor, _foreignKeysSensor, _indicesSensor);
        final TableInfo _existingSensor = TableInfo.read(_db, "Sensor");
        if (!_infoSensor.equals(_existingSensor)) {
          return new RoomOpenHelper.ValidationResult(false, "Sensor(de.weltalor.umd.layer.model.database.sensor.Sensor).\n"
                  + " Expected:\n" + _infoSensor + "\n"
                  + " Found:\n" + _existingSensor);
        }
        final HashMap<String, TableInfo.Column> _columnsSupportLog = new HashMap<String, TableInfo.Column>(2);
        _columnsSupportLog.put("Time", new TableInfo.Column("Time", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSupportLog.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSupportLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSupportLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSupportLog = new TableInfo("SupportLog", _columnsSupportLog, _foreignKeysSupportLog, _indicesSupportLog);
        final TableInfo _existingSupportLog = TableInfo.read(_db, "SupportLog");
        if (!_infoSupportLog.equals(_existingSupportLog)) {
          return new RoomOpenHelper.ValidationResult(false, "SupportLog(de.weltalor.umd.layer.model.database.supportLog.SupportLog).\n"
                  + " Expected:\n" + _infoSupportLog + "\n"
                  + " Found:\n" + _existingSupportLog);
        }
        final HashMap<String, TableInfo.Column> _columnsSensorAction = new HashMap<String, TableInfo.Column>(2);
        _columnsSensorAction.put("AccountSid", new TableInfo.Column("AccountSid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Key positions 1 and 2 follow the order in PRIMARY KEY(`AccountSid`, `SensorSid`).
        _columnsSensorAction.put("SensorSid", new TableInfo.Column("SensorSid", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSensorAction = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysSensorAction.add(new TableInfo.ForeignKey("Account", "NO ACTION", "NO ACTION", Arrays.asList("AccountSid"), Arrays.asList("Sid")));
        _foreignKeysSensorAction.add(new TableInfo.ForeignKey("Sensor", "NO ACTION", "NO ACTION", Arrays.asList("SensorSid"), Arrays.asList("Sid")));
        final HashSet<TableInfo.Index> _indicesSensorAction = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSensorAction = new TableInfo("SensorAction", _columnsSensorAction, _foreignKeysSensorAction, _indicesSensorAction);
        final TableInfo _existingSensorAction = TableInfo.read(_db, "SensorAction");
        if (!_infoSensorAction.equals(_existingSensorAction)) {
          return new RoomOpenHelper.ValidationResult(false, "SensorAction(de.weltalor.umd.layer.model.database.sensorAction.SensorAction).\n"
                  + " Expected:\n" + _infoSensorAction + "\n"
                  + " Found:\n" + _existingSensorAction);
        }
        // Reached only when all four tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e9577d5d13ccae7d83898cf99c0048b3", "667f4ec9bdf336659e2889487bce6945");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration decides which SQLite implementation backs the helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Double-checked creation: the unlocked read serves the common case, and the second null check
  // under the lock stops two threads that both saw null from each building a DAO.
  @Override
  public AccountDao accountDao() {
    if (_accountDao != null) {
      return _accountDao;
    } else {
      synchronized(this) {
        if(_accountDao == null) {
          _accountDao = new RoomAccountDao(this);
        }
        return _accountDao;
      }
    }
  }

  // Same pattern; the DAO it hands out is a SensorActionDaoImpl.
  @Override
  public InteractionLogDao secondaryDao() {
    if (_sensorActionDao != null) {
      return _sensorActionDao;
    } else {
      synchronized(this) {
        if(_sensorActionDao == null) {
          _sensorActionDao = new SensorActionDaoImpl(this);
        }
        return _sensorActionDao;
      }
    }
  }

  // Same lazy, locked creation as accountDao().
  @Override
  public SensorDao sensorDao() {
    if (_sensorDao != null) {
      return _sensorDao;
    } else {
      synchronized(this) {
        if(_sensorDao == null) {
          _sensorDao = new SensorDaoImpl(this);
        }
        return _sensorDao;
      }
    }
  }

  // Same lazy, locked creation; all four accessors lock on this database object.
  @Override
  public SupportLogDao supportLogDao() {
    if (_supportLogDao != null) {
      return _supportLogDao;
    } else {
      synchronized(this) {
        if(_supportLogDao == null) {
          _supportLogDao = new SupportLogDaoImpl(this);
        }
        return _supportLogDao;
      }
    }
  }
}
