/*
 * Callback for updateAccount: it gets a boolean when the update completes, or a message on
 * failure.
 */
package de.weltalor.umd.account.guest;

public interface AccountUpdateCallback
{
    void onUpdated(boolean updated);

    void onUpdateFailed(String message);
}
