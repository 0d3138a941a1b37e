/*
 * Reads and changes accounts. Lookups and state checks run synchronously by numeric id. The other
 * operations report their result only through a callback, with one callback type per operation.
 */
package de.weltalor.umd.framework.core.service.account;

import android.content.Context;

import de.weltalor.umd.account.guest.AccountActivateCallback;
import de.weltalor.umd.account.guest.AccountCallback;
import de.weltalor.umd.account.guest.AccountDeleteCallback;
import de.weltalor.umd.account.guest.AccountLoadCallback;
import de.weltalor.umd.account.guest.AccountUpdateCallback;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.layer.model.database.account.AccountState;

import java.util.List;

/**
 * The list methods return the accounts of one type: main users, accounts this phone is a guest of,
 * and the guests created for one main user.
 */
public interface AccountRepository
{
    List<Account> findGuestAccounts();

    List<Account> findMainAccounts();

    boolean isAccountActive(Context context, long accountId);

    void setAccountState(long accountId, AccountState state);

    /**
     * Takes no id. EnvironmentStateNotifier reads the returned account's state and licence plate
     * directly, so a null result would throw there.
     */
    Account getAccount();

    List<Account> findGuestAccountsByMainSid(long accountId);

    boolean isAccountLocked(long accountId);

    void requestAccountUpdate(Context context, long accountId, String value, AccountCallback callback);

    void activateAccount(Context context, long accountId, Account account, AccountActivateCallback callback);

    /**
     * Its outcome arrives through AccountDeleteCallback as onDeleted or onDeleteFailed.
     */
    void registerLicensePlate(Context context, String licensePlatePart1, String licensePlatePart2, String licensePlatePart3, AccountDeleteCallback callback);

    /**
     * Identifies the account by a String sid, unlike the long ids used above.
     */
    void updateAccount(Context context, String accountSid, String userName, String password, AccountUpdateCallback callback);

    void loadAccount(Context context, String accountSid, AccountLoadCallback callback);
}
