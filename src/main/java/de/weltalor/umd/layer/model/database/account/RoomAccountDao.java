/*
 * Maps rows of the Account table to Account objects for the AccountDao interface, using Room's
 * runtime helpers. Each read method takes a pooled RoomSQLiteQuery, binds its arguments, and runs
 * it through DBUtil.query. It then turns each row into an Account using the two converter fields,
 * and a finally block closes the cursor and returns the statement to the pool. Writes go through
 * two adapters built once in the constructor, and each write runs in its own transaction that
 * commits only if the adapter call returns normally. The list and count queries and
 * existsActiveAlias leave out rows whose State is 1024 or 1025, while the lookups by Sid,
 * AccountId or Alias and existsByAccountId see every row. Every query and write method runs
 * synchronously and first asserts that no suspending transaction is open.
 */
package de.weltalor.umd.layer.model.database.account;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.weltalor.umd.layer.model.database.account.converters.AccountConverters;
import de.weltalor.umd.layer.model.database.account.converters.AccountTypeConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Every query method repeats the same row-to-Account mapping, so a change to the Account columns
 * or their order must be made in each copy and in both adapters' bind methods.
 */
public final class RoomAccountDao implements AccountDao {
    /**
     * The database every statement and transaction runs on; both adapters are bound to it as well,
     * so their writes happen inside the transactions this class opens on it.
     */
    private final RoomDatabase database;

    /**
     * Writes Account rows with INSERT OR REPLACE; insertAccount uses it for a single row and gets
     * back its row id, and insertAccounts uses it for a batch.
     */
    private final EntityInsertionAdapter insertionAdapter;

    /**
     * Holds an UPDATE statement keyed by Sid; despite the adapter type, this class only ever uses
     * it to update.
     */
    private final EntityDeletionOrUpdateAdapter deletionOrUpdateAdapter;

    /**
     * Converts AccountType to and from the integer stored in the Type column; the same instance
     * serves both adapters' bindings, the Type filters in getAccountsByType and
     * getAccountsByMainSidAndType, and every row read.
     */
    private final AccountTypeConverter accountTypeConverter = new AccountTypeConverter();

    /**
     * Converts AccountState to and from the integer stored in the State column on every write and
     * every row read; the State filters in the SQL strings compare against literal numbers, not
     * against this converter's output.
     */
    private final AccountConverters accountStateConverter = new AccountConverters();

    /**
     * Builds both adapters once against the given database, so each write reuses them instead of
     * creating its SQL again.
     */
    public RoomAccountDao(RoomDatabase database) {
        super();
        this.database = database;
        // createQuery supplies the statement text and bind fills it for one Account; the adapter
        // calls bind once for each row it inserts.
        this.insertionAdapter = new EntityInsertionAdapter<de.weltalor.umd.layer.model.database.account.Account>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) writes a Sid of 0 as NULL, so callers can pass 0 when they choose
                // no key, while any other Sid is written as given. OR REPLACE makes a row that
                // clashes on a unique or primary key column replace the existing row instead of
                // failing.
                return "INSERT OR REPLACE INTO `Account` (`Sid`,`MainAccountSid`,`AccountId`,`Type`,`LicensePlate`,`Alias`,`ValidFrom`,`State`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt,
                    de.weltalor.umd.layer.model.database.account.Account value) {
                // Bind indexes 1 to 8 follow the column order of the INSERT text, so adding,
                // removing or reordering a column means changing both together.
                stmt.bindLong(1, value.getSid());
                // getMainAccountSid returns a Long, and unboxing a null into bindLong would throw
                // NullPointerException, so a null binds SQL NULL instead; AccountId, LicensePlate
                // and Alias follow the same pattern.
                if (value.getMainAccountSid() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getMainAccountSid());
                }
                if (value.getAccountId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getAccountId());
                }
                // Type and State have no null branch: both are always written as integers through
                // the converters.
                stmt.bindLong(4, accountTypeConverter.toDbValue(value.getType()));
                if (value.getLicensePlate() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getLicensePlate());
                }
                if (value.getAlias() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getAlias());
                }
                stmt.bindLong(7, value.getValidFrom());
                // The integer the converter produces here is what the literal State codes in the
                // query strings are compared against.
                stmt.bindLong(8, accountStateConverter.toDbValue(value.getState()));
            }
        };
        // handle binds one Account, runs the UPDATE and returns how many rows changed;
        // updateAccount ignores that count.
        this.deletionOrUpdateAdapter = new EntityDeletionOrUpdateAdapter<de.weltalor.umd.layer.model.database.account.Account>(database) {
            @Override
            public String createQuery() {
                // SET writes Sid back to the same value the WHERE clause matches, so an Account
                // whose Sid matches no row changes nothing and raises no error. With OR ABORT, a
                // constraint violation aborts this statement and surfaces as an exception.
                return "UPDATE OR ABORT `Account` SET `Sid` = ?,`MainAccountSid` = ?,`AccountId` = ?,`Type` = ?,`LicensePlate` = ?,`Alias` = ?,`ValidFrom` = ?,`State` = ? WHERE `Sid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt,
                    de.weltalor.umd.layer.model.database.account.Account value) {
                // Parameters 1 to 8 follow the SET list in the same order and with the same null
                // handling as the insert adapter, but without nullif, so a Sid of 0 is written as
                // 0.
                stmt.bindLong(1, value.getSid());
                if (value.getMainAccountSid() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getMainAccountSid());
                }
                if (value.getAccountId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getAccountId());
                }
                stmt.bindLong(4, accountTypeConverter.toDbValue(value.getType()));
                if (value.getLicensePlate() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getLicensePlate());
                }
                if (value.getAlias() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getAlias());
                }
                stmt.bindLong(7, value.getValidFrom());
                stmt.bindLong(8, accountStateConverter.toDbValue(value.getState()));
                // Binds the key for WHERE Sid = ?; for an Account with Sid 5, both index 1 and
                // index 9 carry 5, so the row keeps its key.
                stmt.bindLong(9, value.getSid());
            }
        };
    }

    @Override
    public int countUserAccounts() {
        // Counts rows of Type 10 or 20 whose State is neither 1024 nor 1025; getUserAccounts
        // applies the same conditions, so on unchanged data this count equals the size of that
        // list.
        final String sql = "SELECT COUNT(Sid) FROM Account WHERE State != 1024 AND State != 1025 AND (Type = 20 OR Type = 10)";
        // acquire takes a statement from Room's shared pool, sized here for zero arguments; the
        // finally block gives it back with release.
        final RoomSQLiteQuery roomstmt = RoomSQLiteQuery.acquire(sql,  0);
        // Throws if the caller is inside a suspending transaction on this database, where Room
        // does not allow a blocking query on the current thread.
        database.assertNotSuspendingTransaction();
        // false tells DBUtil not to copy the cursor into memory, and null passes no cancellation
        // signal, so the cursor reads straight from the database until it is closed.
        final Cursor cursor = DBUtil.query(database, roomstmt, false, null);
        try {
            final int result;
            // COUNT returns a single row, read here from column 0; an empty cursor falls back to
            // 0.
            if(cursor.moveToFirst()) {
                result = cursor.getInt(0);
            } else {
                result = 0;
            }
            return result;
        } finally {
            // Runs even when reading the cursor throws, closing the cursor before the pooled
            // statement is released so neither stays open.
            cursor.close();
            roomstmt.release();
        }
    }

    @Override
    public int countSubAccountsByMainSid(long mainAccountSid) {
        // Counts only Type 30 rows under the given parent, with the same State exclusion as
        // countUserAccounts; for mainAccountSid 7 it counts rows with MainAccountSid 7 and Type
        // 30. Rows whose MainAccountSid is NULL never match.
        final String sql = "SELECT COUNT(Sid) FROM Account WHERE State != 1024 AND State != 1025 AND MainAccountSid = ? AND Type = 30";
        final RoomSQLiteQuery roomstmt = RoomSQLiteQuery.acquire(sql, 1);
        // The only placeholder is the parent key, a primitive long, so there is no null case to
        // bind.
        roomstmt.bindLong(1, mainAccountSid);
        database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(database, roomstmt, false, null);
        try {
            final int result;
            if(cursor.moveToFirst()) {
                result = cursor.getInt(0);
            } else {
                result = 0;
            }
            return result;
        } finally {
            cursor.close();
            roomstmt.release();
        }
    }

    @Override
    public List getUserAccounts() {
        // Same filter as countUserAccounts. Columns are aliased to their bare names so the
        // getColumnIndexOrThrow lookups find them, and with no ORDER BY the list comes back in
        // whatever order SQLite returns.
        final String sql = "SELECT `Account`.`Sid` AS `Sid`, `Account`.`MainAccountSid` AS `MainAccountSid`, `Account`.`AccountId` AS `AccountId`, `Account`.`Type` AS `Type`, `Account`.`LicensePlate` AS `LicensePlate`, `Account`.`Alias` AS `Alias`, `Account`.`ValidFrom` AS `ValidFrom`, `Account`.`State` AS `State` FROM Account WHERE State != 1024 AND State != 1025 AND (Type = 10 OR Type = 20)";
        final RoomSQLiteQuery roomstmt = RoomSQLiteQuery.acquire(sql,  0);
        database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(database, roomstmt, false, null);
        try {
            // Column positions are resolved once by name before the loop; getColumnIndexOrThrow
            // throws if a name is missing from the result instead of returning -1.
            final int columnSid = CursorUtil.getColumnIndexOrThrow(cursor, "Sid");
            final int columnMainAccountSid = CursorUtil.getColumnIndexOrThrow(cursor, "MainAccountSid");
            final int columnAccountId = CursorUtil.getColumnIndexOrThrow(cursor, "AccountId");
            final int columnType = CursorUtil.getColumnIndexOrThrow(cursor, "Type");
            final int columnLicensePlate = CursorUtil.getColumnIndexOrThrow(cursor, "LicensePlate");
            final int columnAlias = CursorUtil.getColumnIndexOrThrow(cursor, "Alias");
            final int columnValidFrom = CursorUtil.getColumnIndexOrThrow(cursor, "ValidFrom");
            final int columnState = CursorUtil.getColumnIndexOrThrow(cursor, "State");
            // Presized to the row count, so adding every row needs no regrowth.
            final List result = new ArrayList(cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits each row once; an empty
            // result gives an empty list, never null.
            while(cursor.moveToNext()) {
                final de.weltalor.umd.layer.model.database.account.Account tmp;
                final long tmpSid;
                tmpSid = cursor.getLong(columnSid);
                final Long tmpMainAccountSid;
                // MainAccountSid is checked with isNull because getLong on a NULL column yields 0,
                // which could not be told apart from a real key of 0; a row with no parent keeps
                // null.
                if (cursor.isNull(columnMainAccountSid)) {
                    tmpMainAccountSid = null;
                } else {
                    tmpMainAccountSid = cursor.getLong(columnMainAccountSid);
                }
                final String tmpAccountId;
                // getString returns null for a NULL AccountId, LicensePlate or Alias, so those
                // fields need no isNull check.
                tmpAccountId = cursor.getString(columnAccountId);
                final de.weltalor.umd.layer.model.database.account.AccountType tmpType;
                final int typeValue;
                typeValue = cursor.getInt(columnType);
                // The integer read from Type goes back through the same converter that wrote it;
                // what an unexpected code turns into is decided by AccountTypeConverter.
                tmpType = accountTypeConverter.fromDbValue(typeValue);
                final String tmpLicensePlate;
                tmpLicensePlate = cursor.getString(columnLicensePlate);
                final String tmpAlias;
                tmpAlias = cursor.getString(columnAlias);
                final long tmpValidFrom;
                tmpValidFrom = cursor.getLong(columnValidFrom);
                final de.weltalor.umd.layer.model.database.account.AccountState tmpState;
                final int stateValue;
                stateValue = cursor.getInt(columnState);
                tmpState = accountStateConverter.fromDbValue(stateValue);
                // Arguments are passed in the SELECT's column order; the copies of this mapping in
                // the other query methods must stay the same.
                tmp = new de.weltalor.umd.layer.model.database.account.Account(tmpSid,tmpMainAccountSid,tmpAccountId,tmpType,tmpLicensePlate,tmpAlias,tmpValidFrom,tmpState);
                result.add(tmp);
            }
            // The return value is fixed before the finally block closes the cursor and releases
            // the statement.
            return result;
        } finally {
            cursor.close();
            roomstmt.release();
        }
    }

    @Override
    public List getAccountsByMainSidAndType(long mainSid, AccountType type) {
        // Combines the parent-key filter with a Type filter; rows whose State is 1024 or 1025 are
        // left out.
        final String sql = "SELECT `Account`.`Sid` AS `Sid`, `Account`.`MainAccountSid` AS `MainAccountSid`, `Account`.`AccountId` AS `AccountId`, `Account`.`Type` AS `Type`, `Account`.`LicensePlate` AS `LicensePlate`, `Account`.`Alias` AS `Alias`, `Account`.`ValidFrom` AS `ValidFrom`, `Account`.`State` AS `State` FROM Account WHERE State != 1024 AND State != 1025 AND MainAccountSid = ? AND Type = ?";
        final RoomSQLiteQuery roomstmt = RoomSQLiteQuery.acquire(sql, 2);
        roomstmt.bindLong(1, mainSid);
        // Type is bound as the converter's integer, the same value the adapters store, so the
        // comparison matches what was written.
        roomstmt.bindLong(2, accountTypeConverter.toDbValue(type));
        database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(database, roomstmt, false, null);
        try {
            final int columnSid = CursorUtil.getColumnIndexOrThrow(cursor, "Sid");
            final int columnMainAccountSid = CursorUtil.getColumnIndexOrThrow(cursor, "MainAccountSid");
            final int columnAccountId = CursorUtil.getColumnIndexOrThrow(cursor, "AccountId");
            final int columnType = CursorUtil.getColumnIndexOrThrow(cursor, "Type");
            final int columnLicensePlate = CursorUtil.getColumnIndexOrThrow(cursor, "LicensePlate");
            final int columnAlias = CursorUtil.getColumnIndexOrThrow(cursor, "Alias");
            final int columnValidFrom = CursorUtil.getColumnIndexOrThrow(cursor, "ValidFrom");
            final int columnState = CursorUtil.getColumnIndexOrThrow(cursor, "State");
            final List result = new ArrayList(cursor.getCount());
            while(cursor.moveToNext()) {
                final de.weltalor.umd.layer.model.database.account.Account tmp;
                final long tmpSid;
                tmpSid = cursor.getLong(columnSid);
                final Long tmpMainAccountSid;
                if (cursor.isNull(columnMainAccountSid)) {
                    tmpMainAccountSid = null;
                } else {
                    tmpMainAccountSid = cursor.getLong(columnMainAccountSid);
                }
                final String tmpAccountId;
                tmpAccountId = cursor.getString(columnAccountId);
                final de.weltalor.umd.layer.model.database.account.AccountType tmpType;
                final int typeValue;
                typeValue = cursor.getInt(columnType);
                tmpType = accountTypeConverter.fromDbValue(typeValue);
                final String tmpLicensePlate;
                tmpLicensePlate = cursor.getString(columnLicensePlate);
                final String tmpAlias;
                tmpAlias = cursor.getString(columnAlias);
                final long tmpValidFrom;
                tmpValidFrom = cursor.getLong(columnValidFrom);
                final de.weltalor.umd.layer.model.database.account.AccountState tmpState;
                final int stateValue;
                stateValue = cursor.getInt(columnState);
                tmpState = accountStateConverter.fromDbValue(stateValue);
                tmp = new de.weltalor.umd.layer.model.database.account.Account(tmpSid,tmpMainAccountSid,tmpAccountId,tmpType,tmpLicensePlate,tmpAlias,tmpValidFrom,tmpState);
                result.add(tmp);
            }
            return result;
        } finally {
            cursor.close();
            roomstmt.release();
        }
    }

    @Override
    public List getAccountsByType(AccountType type) {
        // Works like getAccountsByMainSidAndType without the parent filter: it returns every
        // non-excluded row of the given type, whatever its MainAccountSid.
        final String sql = "SELECT `Account`.`Sid` AS `Sid`, `Account`.`MainAccountSid` AS `MainAccountSid`, `Account`.`AccountId` AS `AccountId`, `Account`.`Type` AS `Type`, `Account`.`LicensePlate` AS `LicensePlate`, `Account`.`Alias` AS `Alias`, `Account`.`ValidFrom` AS `ValidFrom`, `Account`.`State` AS `State` FROM Account WHERE State != 1024 AND State != 1025 AND Type = ?";
        final RoomSQLiteQuery roomstmt = RoomSQLiteQuery.acquire(sql, 1);
        roomstmt.bindLong(1, accountTypeConverter.toDbValue(type));
        database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(database, roomstmt, false, null);
        try {
            final int columnSid = CursorUtil.getColumnIndexOrThrow(cursor, "Sid");
            final int columnMainAccountSid = CursorUtil.getColumnIndexOrThrow(cursor, "MainAccountSid");
            final int columnAccountId = CursorUtil.getColumnIndexOrThrow(cursor, "AccountId");
            final int columnType = CursorUtil.getColumnIndexOrThrow(cursor, "Type");
            final int columnLicensePlate = CursorUtil.getColumnIndexOrThrow(cursor, "LicensePlate");
            final int columnAlias = CursorUtil.getColumnIndexOrThrow(cursor, "Alias");
            final int columnValidFrom = CursorUtil.getColumnIndexOrThrow(cursor, "ValidFrom");
            final int columnState = CursorUtil.getColumnIndexOrThrow(cursor, "State");
            final List result = new ArrayList(cursor.getCount());
            while(cursor.moveToNext()) {
                final de.weltalor.umd.layer.model.database.account.Account tmp;
                final long tmpSid;
                tmpSid = cursor.getLong(columnSid);
                final Long tmpMainAccountSid;
                if (cursor.isNull(columnMainAccountSid)) {
                    tmpMainAccountSid = null;
                } else {
                    tmpMainAccountSid = cursor.getLong(columnMainAccountSid);
                }
                final String tmpAccountId;
                tmpAccountId = cursor.getString(columnAccountId);
                final de.weltalor.umd.layer.model.database.account.AccountType tmpType;
                final int typeValue;
                typeValue = cursor.getInt(columnType);
                tmpType = accountTypeConverter.fromDbValue(typeValue);
                final String tmpLicensePlate;
                tmpLicensePlate = cursor.getString(columnLicensePlate);
                final String tmpAlias;
                tmpAlias = cursor.getString(columnAlias);
                final long tmpValidFrom;
                tmpValidFrom = cursor.getLong(columnValidFrom);
                final de.weltalor.umd.layer.model.database.account.AccountState tmpState;
                final int stateValue;
                stateValue = cursor.getInt(columnState);
                tmpState = accountStateConverter.fromDbValue(stateValue);
                tmp = new de.weltalor.umd.layer.model.database.account.Account(tmpSid,tmpMainAccountSid,tmpAccountId,tmpType,tmpLicensePlate,tmpAlias,tmpValidFrom,tmpState);
                result.add(tmp);
            }
            return result;
        } finally {
            cursor.close();
            roomstmt.release();
        }
    }

    @Override
    public Account findAccountBySid(long sid) {
        // Looks up by Sid with no State filter, so an Account whose State is 1024 or 1025 is still
        // returned here even though the list queries hide it.
        final String sql = "SELECT `Account`.`Sid` AS `Sid`, `Account`.`MainAccountSid` AS `MainAccountSid`, `Account`.`AccountId` AS `AccountId`, `Account`.`Type` AS `Type`, `Account`.`LicensePlate` AS `LicensePlate`, `Account`.`Alias` AS `Alias`, `Account`.`ValidFrom` AS `ValidFrom`, `Account`.`State` AS `State` FROM Account WHERE Sid = ?";
        final RoomSQLiteQuery roomstmt = RoomSQLiteQuery.acquire(sql,  1);
        roomstmt.bindLong(1, sid);
        database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(database, roomstmt, false, null);
        try {
            final int columnSid = CursorUtil.getColumnIndexOrThrow(cursor, "Sid");
            final int columnMainAccountSid = CursorUtil.getColumnIndexOrThrow(cursor, "MainAccountSid");
            final int columnAccountId = CursorUtil.getColumnIndexOrThrow(cursor, "AccountId");
            final int columnType = CursorUtil.getColumnIndexOrThrow(cursor, "Type");
            final int columnLicensePlate = CursorUtil.getColumnIndexOrThrow(cursor, "LicensePlate");
            final int columnAlias = CursorUtil.getColumnIndexOrThrow(cursor, "Alias");
            final int columnValidFrom = CursorUtil.getColumnIndexOrThrow(cursor, "ValidFrom");
            final int columnState = CursorUtil.getColumnIndexOrThrow(cursor, "State");
            final Account result;
            // Only the first row is mapped; when there is no row the method returns null instead
            // of throwing, so callers must handle a missing Account.
            if(cursor.moveToFirst()) {
                final long tmpSid;
                tmpSid = cursor.getLong(columnSid);
                final Long tmpMainAccountSid;
                if (cursor.isNull(columnMainAccountSid)) {
                    tmpMainAccountSid = null;
                } else {
                    tmpMainAccountSid = cursor.getLong(columnMainAccountSid);
                }
                final String tmpAccountId;
                tmpAccountId = cursor.getString(columnAccountId);
                final de.weltalor.umd.layer.model.database.account.AccountType tmpType;
                final int typeValue;
                typeValue = cursor.getInt(columnType);
                tmpType = accountTypeConverter.fromDbValue(typeValue);
                final String tmpLicensePlate;
                tmpLicensePlate = cursor.getString(columnLicensePlate);
                final String tmpAlias;
                tmpAlias = cursor.getString(columnAlias);
                final long tmpValidFrom;
                tmpValidFrom = cursor.getLong(columnValidFrom);
                final de.weltalor.umd.layer.model.database.account.AccountState tmpState;
                final int stateValue;
                stateValue = cursor.getInt(columnState);
                tmpState = accountStateConverter.fromDbValue(stateValue);
                result = new de.weltalor.umd.layer.model.database.account.Account(tmpSid,tmpMainAccountSid,tmpAccountId,tmpType,tmpLicensePlate,tmpAlias,tmpValidFrom,tmpState);
            } else {
                result = null;
            }
            return result;
        } finally {
            cursor.close();
            roomstmt.release();
        }
    }

    @Override
    public Account findAccountByAccountId(String accountId) {
        // No State filter and no ORDER BY: if several rows share an AccountId, the method returns
        // whichever row SQLite yields first.
        final String sql = "SELECT `Account`.`Sid` AS `Sid`, `Account`.`MainAccountSid` AS `MainAccountSid`, `Account`.`AccountId` AS `AccountId`, `Account`.`Type` AS `Type`, `Account`.`LicensePlate` AS `LicensePlate`, `Account`.`Alias` AS `Alias`, `Account`.`ValidFrom` AS `ValidFrom`, `Account`.`State` AS `State` FROM Account WHERE AccountId = ?";
        final RoomSQLiteQuery roomstmt = RoomSQLiteQuery.acquire(sql,  1);
        // A null accountId binds SQL NULL, and AccountId = NULL is never true in SQL, so a null
        // argument always returns null rather than finding rows whose AccountId is NULL.
        if (accountId == null) {
            roomstmt.bindNull(1);
        } else {
            roomstmt.bindString(1, accountId);
        }
        database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(database, roomstmt, false, null);
        try {
            final int columnSid = CursorUtil.getColumnIndexOrThrow(cursor, "Sid");
            final int columnMainAccountSid = CursorUtil.getColumnIndexOrThrow(cursor, "MainAccountSid");
            final int columnAccountId = CursorUtil.getColumnIndexOrThrow(cursor, "AccountId");
            final int columnType = CursorUtil.getColumnIndexOrThrow(cursor, "Type");
            final int columnLicensePlate = CursorUtil.getColumnIndexOrThrow(cursor, "LicensePlate");
            final int columnAlias = CursorUtil.getColumnIndexOrThrow(cursor, "Alias");
            final int columnValidFrom = CursorUtil.getColumnIndexOrThrow(cursor, "ValidFrom");
            final int columnState = CursorUtil.getColumnIndexOrThrow(cursor, "State");
            final Account result;
            if(cursor.moveToFirst()) {
                final long tmpSid;
                tmpSid = cursor.getLong(columnSid);
                final Long tmpMainAccountSid;
                if (cursor.isNull(columnMainAccountSid)) {
                    tmpMainAccountSid = null;
                } else {
                    tmpMainAccountSid = cursor.getLong(columnMainAccountSid);
                }
                final String tmpAccountId;
                tmpAccountId = cursor.getString(columnAccountId);
                final de.weltalor.umd.layer.model.database.account.AccountType tmpType;
                final int typeValue;
                typeValue = cursor.getInt(columnType);
                tmpType = accountTypeConverter.fromDbValue(typeValue);
                final String tmpLicensePlate;
                tmpLicensePlate = cursor.getString(columnLicensePlate);
                final String tmpAlias;
                tmpAlias = cursor.getString(columnAlias);
                final long tmpValidFrom;
                tmpValidFrom = cursor.getLong(columnValidFrom);
                final de.weltalor.umd.layer.model.database.account.AccountState tmpState;
                final int stateValue;
                stateValue = cursor.getInt(columnState);
                tmpState = accountStateConverter.fromDbValue(stateValue);
                result = new de.weltalor.umd.layer.model.database.account.Account(tmpSid,tmpMainAccountSid,tmpAccountId,tmpType,tmpLicensePlate,tmpAlias,tmpValidFrom,tmpState);
            } else {
                result = null;
            }
            return result;
        } finally {
            cursor.close();
            roomstmt.release();
        }
    }

    @Override
    public Account findAccountByAlias(String alias) {
        // Same lookup shape on Alias. Unlike existsActiveAlias, it also finds rows with State 1024
        // or 1025, and a null alias finds nothing because Alias = NULL is never true.
        final String sql = "SELECT `Account`.`Sid` AS `Sid`, `Account`.`MainAccountSid` AS `MainAccountSid`, `Account`.`AccountId` AS `AccountId`, `Account`.`Type` AS `Type`, `Account`.`LicensePlate` AS `LicensePlate`, `Account`.`Alias` AS `Alias`, `Account`.`ValidFrom` AS `ValidFrom`, `Account`.`State` AS `State` FROM Account WHERE Alias = ?";
        final RoomSQLiteQuery roomstmt = RoomSQLiteQuery.acquire(sql,  1);
        if (alias == null) {
            roomstmt.bindNull(1);
        } else {
            roomstmt.bindString(1, alias);
        }
        database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(database, roomstmt, false, null);
        try {
            final int columnSid = CursorUtil.getColumnIndexOrThrow(cursor, "Sid");
            final int columnMainAccountSid = CursorUtil.getColumnIndexOrThrow(cursor, "MainAccountSid");
            final int columnAccountId = CursorUtil.getColumnIndexOrThrow(cursor, "AccountId");
            final int columnType = CursorUtil.getColumnIndexOrThrow(cursor, "Type");
            final int columnLicensePlate = CursorUtil.getColumnIndexOrThrow(cursor, "LicensePlate");
            final int columnAlias = CursorUtil.getColumnIndexOrThrow(cursor, "Alias");
            final int columnValidFrom = CursorUtil.getColumnIndexOrThrow(cursor, "ValidFrom");
            final int columnState = CursorUtil.getColumnIndexOrThrow(cursor, "State");
            final Account result;
            if(cursor.moveToFirst()) {
                final long tmpSid;
                tmpSid = cursor.getLong(columnSid);
                final Long tmpMainAccountSid;
                if (cursor.isNull(columnMainAccountSid)) {
                    tmpMainAccountSid = null;
                } else {
                    tmpMainAccountSid = cursor.getLong(columnMainAccountSid);
                }
                final String tmpAccountId;
                tmpAccountId = cursor.getString(columnAccountId);
                final de.weltalor.umd.layer.model.database.account.AccountType tmpType;
                final int typeValue;
                typeValue = cursor.getInt(columnType);
                tmpType = accountTypeConverter.fromDbValue(typeValue);
                final String tmpLicensePlate;
                tmpLicensePlate = cursor.getString(columnLicensePlate);
                final String tmpAlias;
                tmpAlias = cursor.getString(columnAlias);
                final long tmpValidFrom;
                tmpValidFrom = cursor.getLong(columnValidFrom);
                final de.weltalor.umd.layer.model.database.account.AccountState tmpState;
                final int stateValue;
                stateValue = cursor.getInt(columnState);
                tmpState = accountStateConverter.fromDbValue(stateValue);
                result = new de.weltalor.umd.layer.model.database.account.Account(tmpSid,tmpMainAccountSid,tmpAccountId,tmpType,tmpLicensePlate,tmpAlias,tmpValidFrom,tmpState);
            } else {
                result = null;
            }
            return result;
        } finally {
            cursor.close();
            roomstmt.release();
        }
    }

    @Override
    public boolean existsByAccountId(String accountId) {
        // EXISTS returns one row holding 1 or 0, and LIMIT 1 lets the inner query stop at the
        // first match. There is no State filter, so an AccountId held only by a row with State
        // 1024 or 1025 still counts.
        final String sql = "SELECT EXISTS(SELECT Sid FROM Account WHERE AccountId = ? LIMIT 1)";
        final RoomSQLiteQuery roomstmt = RoomSQLiteQuery.acquire(sql,  1);
        if (accountId == null) {
            roomstmt.bindNull(1);
        } else {
            roomstmt.bindString(1, accountId);
        }
        database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(database, roomstmt, false, null);
        try {
            final boolean result;
            // Reads the EXISTS flag: 1 gives true, while 0 or an empty cursor gives false; a null
            // accountId always ends here as false.
            if((cursor.moveToFirst()) && (cursor.getInt(0) != 0)) {
                result = true;
            } else {
                result = false;
            }
            return result;
        } finally {
            cursor.close();
            roomstmt.release();
        }
    }

    @Override
    public boolean existsActiveAlias(String alias) {
        // Only rows whose State is outside 1024 and 1025 count, so an alias used solely by such
        // rows makes this false while existsInactiveAlias returns true.
        final String sql = "SELECT EXISTS(SELECT Sid FROM Account WHERE State != 1024 AND State != 1025 AND Alias = ? LIMIT 1)";
        final RoomSQLiteQuery roomstmt = RoomSQLiteQuery.acquire(sql,  1);
        if (alias == null) {
            roomstmt.bindNull(1);
        } else {
            roomstmt.bindString(1, alias);
        }
        database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(database, roomstmt, false, null);
        try {
            final boolean result;
            if((cursor.moveToFirst()) && (cursor.getInt(0) != 0)) {
                result = true;
            } else {
                result = false;
            }
            return result;
        } finally {
            cursor.close();
            roomstmt.release();
        }
    }

    @Override
    public boolean existsInactiveAlias(String alias) {
        // The reverse of existsActiveAlias on the State column: only rows with State 1024 or 1025
        // count. An alias found on both kinds of row makes both methods return true.
        final String sql = "SELECT EXISTS(SELECT Sid FROM Account WHERE (State = 1024 OR State = 1025) AND Alias = ? LIMIT 1)";
        final RoomSQLiteQuery roomstmt = RoomSQLiteQuery.acquire(sql,  1);
        if (alias == null) {
            roomstmt.bindNull(1);
        } else {
            roomstmt.bindString(1, alias);
        }
        database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(database, roomstmt, false, null);
        try {
            final boolean result;
            if((cursor.moveToFirst()) && (cursor.getInt(0) != 0)) {
                result = true;
            } else {
                result = false;
            }
            return result;
        } finally {
            cursor.close();
            roomstmt.release();
        }
    }

    @Override
    public Long insertAccount(Account account) {
        // Checked before the transaction opens, so this misuse fails without starting a
        // transaction.
        database.assertNotSuspendingTransaction();
        // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction
        // rolls the insert back.
        database.beginTransaction();
        try {
            // Returns the row id of the row just written, boxed as a Long.
            Long insertedId = insertionAdapter.insertAndReturnId(account);
            database.setTransactionSuccessful();
            return insertedId;
        } finally {
            // Runs every time, committing when the transaction was marked successful and rolling
            // back otherwise, so an exception still closes the transaction.
            database.endTransaction();
        }
    }

    @Override
    public void insertAccounts(List accounts) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // All rows go in under this one transaction, so a failure part way through also rolls
            // back the rows already written; no row ids are returned.
            insertionAdapter.insert(accounts);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void updateAccount(Account account) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Runs the UPDATE for this one Account and drops the changed-row count, so a caller
            // cannot tell whether a row with its Sid existed.
            deletionOrUpdateAdapter.handle(account);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
