/*
 * Declares Room queries and writes on the Account table, and Room generates the implementation.
 * Every list or count query, and existsActiveAlias, skips rows whose State is 1024 or 1025. The
 * lookups by AccountId, Alias and Sid, and existsByAccountId, ignore State, so they can return
 * those rows too.
 */
package de.weltalor.umd.layer.model.database.account;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface AccountDao {

    /**
     * On a key conflict the old row is replaced, and the returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Long insertAccount(Account account);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAccounts(List<Account> account);

    /**
     * Matches the row by its primary key, so a row that does not exist is not written or inserted.
     */
    @Update
    void updateAccount(Account account);

    /**
     * @return true if an account with given alias exists whose state is neither 1024 nor 1025
     */
    @Query("SELECT EXISTS(SELECT Sid FROM Account WHERE State != 1024 AND State != 1025 AND Alias = :guestAccountAlias LIMIT 1)")
    boolean existsActiveAlias(String guestAccountAlias);

    /**
     * @return true if an account with given alias exists whose state is 1024 or 1025
     */
    @Query("SELECT EXISTS(SELECT Sid FROM Account WHERE (State = 1024 OR State = 1025) AND Alias = :guestAccountAlias LIMIT 1)")
    boolean existsInactiveAlias(String guestAccountAlias);

    /**
     * Counts only Type 30 rows that belong to the given main account.
     */
    @Query("SELECT COUNT(Sid) FROM Account WHERE State != 1024 AND State != 1025 AND MainAccountSid = :mainAccountSID AND Type = 30")
    int countSubAccountsByMainSid(long mainAccountSID);
    @Query("SELECT * FROM Account WHERE State != 1024 AND State != 1025 AND MainAccountSid = :mainAccountSID AND Type = :type")
    List<Account> getAccountsByMainSidAndType(long mainAccountSID, AccountType type);

    @Query("SELECT * FROM Account WHERE State != 1024 AND State != 1025 AND Type = :type")
    List<Account> getAccountsByType(AccountType type);

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT * FROM Account WHERE AccountId = :accountID")
    Account findAccountByAccountId(String accountID);

    @Query("SELECT EXISTS(SELECT Sid FROM Account WHERE AccountId = :accountID LIMIT 1)")
    boolean existsByAccountId(String accountID);

    /**
     * Has no State filter, so an alias that only existsInactiveAlias reports is still found here.
     */
    @Query("SELECT * FROM Account WHERE Alias = :guestAccountAlias")
    Account findAccountByAlias(String guestAccountAlias);

    /**
     * Counts the same rows that getUserAccounts returns.
     */
    @Query("SELECT COUNT(Sid) FROM Account WHERE State != 1024 AND State != 1025 AND (Type = 20 OR Type = 10)")
    int countUserAccounts();

    @Query("SELECT * FROM Account WHERE State != 1024 AND State != 1025 AND (Type = 10 OR Type = 20)")
    List<Account> getUserAccounts();

    @Query("SELECT * FROM Account WHERE Sid = :sid")
    Account findAccountBySid(long sid);
}
