/*
 * Implements SupportLogDao on top of a RoomDatabase. Inserts bind a SupportLog's time, and its
 * type turned into a number by SupportLogTypeConverter, into a prepared INSERT OR ABORT statement.
 * Reads run a parameterised SELECT and rebuild SupportLog objects row by row, mapping each stored
 * number back with the same converter. Deletes reuse one shared prepared statement. Insert and
 * delete each run inside a transaction that is marked successful only after the statement
 * completes, and every method first asserts it is not inside a suspending transaction.
 */
package de.weltalor.umd.layer.model.database.supportLog;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.weltalor.umd.layer.model.database.supportLog.converter.SupportLogTypeConverter;

import java.util.ArrayList;
import java.util.List;

public final class SupportLogDaoImpl implements SupportLogDao {

    /**
     * The database all three operations run against; the insertion adapter and the shared delete
     * statement are bound to it in the constructor.
     */
    private final RoomDatabase __database;

    private final EntityInsertionAdapter __insertionAdapterOfSupportLog;

    /**
     * One instance serves both bind and getLogsSince, so writing and reading the Type column go
     * through the same converter object.
     */
    private final SupportLogTypeConverter typeConverter =
            new SupportLogTypeConverter();

    /**
     * Reused across calls; deleteBefore must pair each acquire with a release so the statement can
     * be handed out again.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

    public SupportLogDaoImpl(RoomDatabase __db) {
        this.__database = __db;
        this.__insertionAdapterOfSupportLog =
                new EntityInsertionAdapter<SupportLog>(__db) {
                    @Override
                    public String createQuery() {
                        // With OR ABORT a constraint conflict fails the statement with
                        // SQLiteConstraintException, which insert catches and reports as -1.
                        return "INSERT OR ABORT INTO `SupportLog` (`Time`,`Type`) VALUES (?,?)";
                    }

                    @Override
                    public void bind(SupportSQLiteStatement stmt, SupportLog value) {
                        // Placeholders are 1-based and follow the column order in createQuery: 1
                        // is Time and 2 is the converted Type.
                        stmt.bindLong(1, value.getTime());
                        stmt.bindLong(2, typeConverter.toValue(value.getType()));
                    }
                };
        this.__preparedStmtOfDeleteBefore =
                new SharedSQLiteStatement(__db) {
                    @Override
                    public String createQuery() {
                        return "DELETE FROM SupportLog WHERE Time < ?";
                    }
                };
    }

    @Override
    public Long insert(SupportLog log) {
        this.__database.assertNotSuspendingTransaction();
        this.__database.beginTransaction();
        try {
            // insertAndReturnId yields the row id of the new row, which becomes the method's
            // result.
            long _result = __insertionAdapterOfSupportLog.insertAndReturnId(log);
            // Without this call endTransaction rolls the insert back instead of committing it.
            this.__database.setTransactionSuccessful();
            return _result;
        } catch (SQLiteConstraintException e) {
            // The transaction was not marked successful, so the finally block rolls it back and
            // the caller sees -1 instead of an exception.
            return -1L;
        } finally {
            this.__database.endTransaction();
        }
    }

    @Override
    public List<SupportLog> getLogsSince(long from) {
        final String _sql = "SELECT `SupportLog`.`Time` AS `Time`, `SupportLog`.`Type` AS `Type` FROM SupportLog WHERE Time >= ?";
        // One argument slot for the single placeholder; the query object is returned to Room in
        // the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, from);
        this.__database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__database, _statement, false, null);
        try {
            // Indices are looked up by name once, before the loop; this throws if the SELECT
            // aliases no longer produce these column names.
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "Time");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
            final List<SupportLog> _result =
                    new ArrayList<SupportLog>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final long _tmpTime;
                _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                final SupportLogType _tmpType;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfType);
                _tmpType = typeConverter.toSupportLogType(_tmp);
                final SupportLog _item = new SupportLog(_tmpTime,_tmpType);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // Closing the cursor and releasing the query happen even if reading a row throws.
            _statement.release();
        }
    }

    @Override
    public void deleteBefore(long before) {
        this.__database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteBefore.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, before);
        this.__database.beginTransaction();
        try {
            // The count of deleted rows is discarded; a timestamp older than every row simply
            // deletes nothing.
            _stmt.executeUpdateDelete();
            this.__database.setTransactionSuccessful();
        } finally {
            this.__database.endTransaction();
            // Released after endTransaction on every path, including a failed delete.
            this.__preparedStmtOfDeleteBefore.release(_stmt);
        }
    }
}
