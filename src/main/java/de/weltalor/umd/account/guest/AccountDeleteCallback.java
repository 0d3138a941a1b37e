package de.weltalor.umd.account.guest;

/**
 * Outcome of deleteAccount, which takes the account sid and the credentials.
 */
public interface AccountDeleteCallback
{
    void onDeleted();

    void onDeleteFailed(String message);
}
