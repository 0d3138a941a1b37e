/*
 * Callback that reports whether an account activation succeeded, or failed with a message.
 */
package de.weltalor.umd.account.guest;

public interface AccountActivateCallback
{
    void onActivated();

    void onActivationFailed(String message);
}
