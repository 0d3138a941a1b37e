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
 * The list methods return a raw List, so callers must cast the elements themselves.
 */
public interface AccountRepository
{
    List getAccounts();

    List getAccountList();

    boolean isAccountActive(Context context, long accountId);

    void setAccountState(long accountId, AccountState state);

    /**
     * Takes no id. EnvironmentStateNotifier reads the result's state straight away, so a null
     * result makes that call throw.
     */
    Account getAccount();

    List getSupportLogs(long accountId);

    boolean isAccountLocked(long accountId);

    /**
     * These void methods report their outcome only through the callback passed in.
     */
    void requestAccountUpdate(Context context, long accountId, String value, AccountCallback callback);

    void activateAccount(Context context, long accountId, Account account, AccountActivateCallback callback);

    void deleteAccount(Context context, String accountSid, String userName, String password, AccountDeleteCallback callback);

    void updateAccount(Context context, String accountSid, String userName, String password, AccountUpdateCallback callback);

    void loadAccount(Context context, String accountSid, AccountLoadCallback callback);
}
