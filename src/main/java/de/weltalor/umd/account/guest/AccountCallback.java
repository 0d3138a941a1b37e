/*
 * Callback for requestAccountUpdate: it gets a key and a value on success, or a message on
 * failure.
 */
package de.weltalor.umd.account.guest;

public interface AccountCallback
{
    void onSuccess(String key, String value);

    void onError(String message);

}
