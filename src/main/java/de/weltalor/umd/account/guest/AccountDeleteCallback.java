package de.weltalor.umd.account.guest;

/**
 * Outcome of registerLicensePlate, which takes the three parts of the licence plate.
 */
public interface AccountDeleteCallback
{
    void onDeleted();

    void onDeleteFailed(String message);
}
