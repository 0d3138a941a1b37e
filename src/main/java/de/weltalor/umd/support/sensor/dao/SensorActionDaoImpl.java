/*
 * Stores one SensorAction row per insert call: the constructor prepares an insertion adapter whose
 * SQL and bind step map an AccountStateChange to the AccountSid and SensorSid columns. insert then
 * runs that adapter inside a transaction on the given RoomDatabase and returns the new row id.
 */
package de.weltalor.umd.support.sensor.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room implementation of InteractionLogDao (SensorAction table). Runs synchronously on the calling
 * thread.
 */
public final class SensorActionDaoImpl implements InteractionLogDao {

    /**
     * Shared by every insert call; it opens and closes the transaction around each one.
     */
    private final RoomDatabase __database;

    private final EntityInsertionAdapter<AccountStateChange> __insertionAdapterOfAccountStateChange;

    public SensorActionDaoImpl(RoomDatabase __db) {
        this.__database = __db;
        this.__insertionAdapterOfAccountStateChange =
                new EntityInsertionAdapter<AccountStateChange>(__db) {
                    @Override
                    public String createQuery() {
                        // The composite primary key means a second row with the same AccountSid
                        // and SensorSid breaks the constraint, so the statement aborts and insert
                        // throws instead of returning an id.
                        return "INSERT OR ABORT INTO `SensorAction` (`AccountSid`,`SensorSid`) VALUES (?,?)";
                    }

                    @Override
                    public void bind(SupportSQLiteStatement stmt, AccountStateChange value) {
                        // Bind positions start at 1 and must follow the column order in
                        // createQuery.
                        stmt.bindLong(1, value.getAccountSid());
                        stmt.bindLong(2, value.getSensorSid());
                    }
                };
    }

    @Override
    public Long insert(AccountStateChange sensorAction) {
        // Throws if it is called inside a coroutine-based transaction, where this blocking insert
        // must not run.
        this.__database.assertNotSuspendingTransaction();
        this.__database.beginTransaction();
        try {
            long _result = __insertionAdapterOfAccountStateChange.insertAndReturnId(sensorAction);
            // If the adapter throws, this is skipped, so endTransaction in finally rolls the
            // insert back.
            this.__database.setTransactionSuccessful();
            return _result;
        } finally {
            this.__database.endTransaction();
        }
    }
}
