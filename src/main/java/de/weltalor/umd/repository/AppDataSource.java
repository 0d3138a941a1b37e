/*
 * Declares the contract through which callers read and write application state: activation,
 * validation, sync, PIN, error, registration and device values, plus the database, account, sensor
 * and support-log data and a service client. Only signatures are defined here, so every result and
 * side effect comes from the class that implements it. Getters and setters are paired for several
 * values, such as the PIN length, email and sync state.
 */
package de.weltalor.umd.repository;

import de.weltalor.umd.framework.api.client.model.ServiceClient;
import de.weltalor.umd.layer.model.database.account.AccountDaoImpl;
import de.weltalor.umd.layer.model.database.sensor.SensorDaoImpl2;
import de.weltalor.umd.layer.model.database.supportLog.SupportLogDaoImpl2;
import de.weltalor.umd.layer.model.sharedPreferences.ActivationState;
import de.weltalor.umd.layer.model.sharedPreferences.MobileNumberValidationState;
import de.weltalor.umd.layer.services.core.data.database.DataBase;

import org.json.JSONException;

/**
 * Data source for the application data.
 */
public interface AppDataSource
{
    DataBase getDataBase();

    ActivationState getActivationState();

    long getLastSyncTime();

    int getPinLength();

    void setMobileNumberValidationState(MobileNumberValidationState mobileNumberValidationState);

    SensorDaoImpl2 getSensorInfo();

    SupportLogDaoImpl2 getSupportLog();

    int getMaxAttempts();

    AccountDaoImpl getAccount();

    String getEmail();

    void setPinLength(int pinLength);

    /**
     * addRecord declares the checked JSONException, so every caller must catch it or pass it on.
     */
    void addRecord(long sid, String type, String aps, String cloud, long timeStamp) throws JSONException;

    /**
     * removeRecord takes only the session id, not the full set of values that addRecord takes, and
     * it declares no checked exception.
     */
    void removeRecord(long sessionId);

    ServiceClient getServiceClient();

    String getToken();

    int getSignalLevel();

    int getRetryCount();

    int getErrorCode();

    void setErrorCode(int errorCode);

    void setLastSyncTimeValue(long lastSyncTime);

    int getRecordCount();

    String getServerUrl();

    void setActivationState(ActivationState state);

    MobileNumberValidationState getMobileNumberValidationState();

    String getSessionId();

    int getVersionCode();

    int getStatus();

    void setEmail(String email);

    String getDeviceName();

    /**
     * resolveTimestamp declares JSONException, unlike formatTime, which also takes a long time but
     * declares no checked exception.
     */
    long resolveTimestamp(long time) throws JSONException;

    String getFirmwareVersion();

    String getMessageText(long timestamp);

    String getDeviceModel();

    String getType();

    int getCurrentState();

    void setCurrentState(int state);

    String getRegion();

    int getPriority();

    void setFirmwareVersion(String firmwareVersion);

    void setDeviceName(String name);

    boolean isActivated();

    int getSyncState();

    void setSyncState(int syncState);

    int getLoginCount();

    void setLanguage(String language);

    boolean isRegistered();

    void setPhoneNumber(String phoneNumber);

    int getBatteryLevel();

    /**
     * storeMessage is the third of three methods here that declare JSONException, alongside
     * addRecord and resolveTimestamp.
     */
    void storeMessage(long sessionId, String messageText) throws JSONException;

    int getRegistrationStep();

    void setRegistrationStep(int step);

    String formatTime(long time);

    int getTimeout();

    String getLanguage();

    long getLastTryTime();

    String getAuthToken();

    int getPhoneCallLimit();

    void setVersionCode(int versionCode);
}
