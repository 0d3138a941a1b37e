/*
 * Callback that reports whether an account load finished, or failed with a message.
 */
package de.weltalor.umd.account.guest;

public interface AccountLoadCallback
{
    void onLoaded();

    void onLoadFailed(String message);
}
