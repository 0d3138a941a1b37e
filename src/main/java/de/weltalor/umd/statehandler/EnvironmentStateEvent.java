package de.weltalor.umd.statehandler;

/**
 * Enumeration of state changes relating to the context of the mobile communication device. Changes in the
 * context can be recorded explicitly and trigger further actions. This covers in particular the interaction
 * with the sensor. 
 */
public enum EnvironmentStateEvent {

    /** Sensor registration initiated. */
    SENSOR_REGISTRATION_INITIATED(1L, 2L),

    /** Sensor registration release. */
    SENSOR_REGISTRATION_NOT_INITIATED(2L, 1L),

    /** Sensor is positive coupling. */
    SENSOR_CONNECTED(4L, 8L),

    /** Sensor coupling is negative. */
    SENSOR_DISCONNECTED(8L, 4L),

    /**
     * Status with which the environment detects that you are in your own country. That is, within the
     * country you previously defined
     */
    NATIONAL_POSITION(16L, 32L),

    /**
     * Status with which the environment detects that you are in another country.
     */
    INTERNATIONAL_POSITION(32L, 16L),

    /** State which is true, if the device lies in the airplane mode. */
    AIRPLANE_MODE_ENABLED(64L, 128L),

    /** Status which is true if the device is not in airplane mode. */
    AIRPLANE_MODE_DISABLED(128L, 64L),

    /**
     * {@code true} if a connection to the data service of the mobile network provider is ready and
     * available.
     */
    DATA_CONNECTION_ACTIVE(256L, 512L),

    /** {@code true} if a connection to the data service of the mobile network provider is not ready. */
    DATA_CONNECTION_INACTIVE(512L, 256L),

    /** The SIM is ready. */
    SIM_VALID(1024L, 2048L),

    /** The SIM is not ready. */
    SIM_INVALID(2048L, 1024L),

    /** Status, which is true, if the Bluetooth in the device is switched on. */
    BLUETOOTH_ENABLED(4096L, 8192L),

    /** State which is true if the Bluetooth is switched off in the device. */
    BLUETOOTH_DISABLED(8192L, 4096L),

    /** Status, which is true if the GPS receiver in the device switched on. */
    GPS_LOCATION_ENABLED(16384L, 32768L),

    /** Status, which is true if the GPS receiver is turned off in the device. */
    GPS_LOCATION_DISABLED(32768L, 16384L),

    /** Status, which is true when detection of the WLAN network is possible in the device (switched on). */
    WLAN_LOCATION_ENABLED(65536L, 131072L),

    /** Status, which is true when detection of the WLAN network is not possible in the device. */
    WLAN_LOCATION_DISABLED(131072L, 65536L),

    /** Status, which is true when the detection of the mobile network is possible in the device. */
    TELEPHONE_NETWORK_AVAILABLE(262144L, 524288L),

    /** Status, which is true when the detection of the mobile network is not possible in the device. */
    TELEPHONE_NETWORK_NOT_AVAILABLE(524288L, 262144L),

    /** Status, which is true when the power device is connected. */
    BATTERY_CHARGING(1048576L, 2097152L),

    /** Status, which is true when the power device is not connected. */
    BATTERY_NOT_CHARGING(2097152L, 1048576L),

    /** Status, which is true when the current user in the device is active. */
    CURRENT_USER_IS_ACTIVE(4194304L, 8388608L),

    /** Status, which is true when the current user in the device is not active. */
    CURRENT_USER_IS_INACTIVE(8388608L, 4194304L),

    /** The mobile number has been validated. */
    PHONE_NUMBER_VALIDATED(16777216L, 33554432L),

    /** The mobile number has not been validated. */
    PHONE_NUMBER_NOT_VALIDATED(33554432L, 16777216L),

    /** Status, which is true if a newer app version is available. */
    APP_UPDATE_IS_REQUIRED(67108864L, 134217728L),

    /** Status, which is true if no newer app version is available. */
    APP_UPDATE_IS_NOT_REQUIRED(134217728L, 67108864L),

    /** Status, which is true if a sensor firmware update is in progress. */
    SENSOR_FIRMWARE_UPDATE_STARTED(268435456L, 536870912L),

    /** Status, which is true if a sensor firmware update is concluded. */
    SENSOR_FIRMWARE_UPDATE_FINISHED(536870912L, 268435456L),

    /** Status, which is true if the sensor is scanning. */
    SENSOR_SCANNING_ACTIVE(1073741824L, 2147483648L),

    /** Status, which is true if the sensor is not scanning. */
    SENSOR_SCANNING_INACTIVE(2147483648L, 1073741824L),

    /** Sensor connection is established while true. */
    SENSOR_CONNECTION_ESTABLISHING(4294967296L, 8589934592L),

    /** Sensor connection is not established while true. */
    SENSOR_CONNECTION_NOT_ESTABLISHING(8589934592L, 4294967296L),

    /** Status, which is true if the permissions required for the app are granted. */
    PERMISSIONS_GRANTED(17179869184L, 34359738368L),

    /** Status, which is true if the permissions required for the app are not granted. */
    PERMISSIONS_NOT_GRANTED(34359738368L, 17179869184L),

    /** Update of the emergency call button */
    UPDATE_ACCIDENT_HELP_BUTTON(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** Update of the current position of the device. */
    LOCATION_UPDATE(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** Received or updated abstract sensor message */
    SENSOR_MESSAGE(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** The mobile network signal strength has been changed. */
    NETWORK_SIGNAL_STRENGTH_UPDATE(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** A mobile number changed has been recognized. */
    MOBILE_NUMBER_CHANGED(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** the current battery level has been determined. */
    BATTERY_LEVEL_CHANGED(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** Update the current position (LocationAddress) of the device. */
    LOCATION_ADDRESS_UPDATE(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** Trigger to start new watchdog timeout. */
    WATCHDOG_TRIGGER(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** The account state has changed. */
    ACCOUNT_STATE_CHANGED_MESSAGE(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** The account data has changed. */
    ACCOUNT_DATA_CHANGED_MESSAGE(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** A test call succeeded. */
    TEST_CALL_SUCCESS(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** A test call failed. */
    TEST_CALL_FAILURE(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** The switch user has been performed. */
    USER_CHANGED(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** confirmed the receipt of the sensor connection. */
    SENSOR_CONNECTION_ACK(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** confirmed the reception of the sensor publish message. */
    SENSOR_PUBLISH_ACK(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** confirmed the reception of the sensor firmware update identified message. */
    SENSOR_FIRMWARE_UPDATE_IDENTIFIED(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** confirmed the reception of the sensor firmware update package message. */
    SENSOR_FIRMWARE_UPDATE_PACKAGE(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** confirmed the reception of the sensor firmware update status message. */
    SENSOR_FIRMWARE_UPDATE_STATUS(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** confirmed the reception of the sensor firmware update successful message. */
    SENSOR_FIRMWARE_UPDATE_SUCCESSFUL(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** confirmed that the sensor was successfully registered in the app. */
    SENSOR_SUCCESSFULLY_REGISTERED_IN_APP(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** The sensor scanning has to be delayed. */
    DELAY_SENSOR_SCANNING(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** Start scanning sensor data. */
    START_SENSOR_SCANNING(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** Stop scanning sensor data. */
    STOP_SENSOR_SCANNING(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID),

    /** A registered sensor is added to the compatibility list. */
    SENSOR_ADD_TO_COMPAT_LIST(EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID, EnvironmentStateEvent.STATE_EVENT_FOR_DATA_ID);

    /**
     * Identification without value for use with the associated event listener. That is an event which does
     * not correspond to a context status in the connection with the environment.
     */
    public static final long STATE_EVENT_FOR_DATA_ID = -1L;

    /**
     * Returns {@code true} if the specified state is contained in {@code currentValue}.
     * 
     * @param currentValue a used {@code long} value to perform matching
     * @param state a {@link EnvironmentStateEvent} value to compare with
     *
     * @return {@code true} if the value is contained, otherwise {@code false}
     */
    public static final boolean matches(final long currentValue, final EnvironmentStateEvent state) {
        // Bit test: true only if every bit of the state is set. Example: value 12 (4 | 8) matches
        // SENSOR_CONNECTED (4). For data events the value is -1, so a match needs all 64 bits set.
        return (currentValue & state.getValue()) == state.getValue();
    }

    /**
     * Constant is used to identify user interface environment states. 
     */
    public static EnvironmentStateEvent[] ALL_UI_ENVIRONMENT_STATES = {
        SENSOR_CONNECTED,
        SENSOR_DISCONNECTED,
        NATIONAL_POSITION,
        INTERNATIONAL_POSITION,
        AIRPLANE_MODE_ENABLED,
        AIRPLANE_MODE_DISABLED,
        DATA_CONNECTION_ACTIVE,
        DATA_CONNECTION_INACTIVE,
        SIM_VALID,
        SIM_INVALID,
        BLUETOOTH_ENABLED,
        BLUETOOTH_DISABLED,
        GPS_LOCATION_ENABLED,
        GPS_LOCATION_DISABLED,
        WLAN_LOCATION_ENABLED,
        WLAN_LOCATION_DISABLED,
        TELEPHONE_NETWORK_AVAILABLE,
        TELEPHONE_NETWORK_NOT_AVAILABLE,
        CURRENT_USER_IS_ACTIVE,
        CURRENT_USER_IS_INACTIVE,
        PHONE_NUMBER_VALIDATED,
        PHONE_NUMBER_NOT_VALIDATED,
        APP_UPDATE_IS_REQUIRED,
        APP_UPDATE_IS_NOT_REQUIRED,
        SENSOR_FIRMWARE_UPDATE_STARTED,
        SENSOR_FIRMWARE_UPDATE_FINISHED,
        UPDATE_ACCIDENT_HELP_BUTTON,
        SENSOR_SCANNING_ACTIVE,
        SENSOR_SCANNING_INACTIVE,
        SENSOR_REGISTRATION_INITIATED,
        SENSOR_REGISTRATION_NOT_INITIATED,
        USER_CHANGED};

    /**
     * Each status event has its own power of two, from 1 up to 2^35. This needs a long; for
     * example, 2147483648 is beyond int.
     */
    private final long mValue;

    /**
     * The bit of the opposite state in the same pair. Example: SENSOR_CONNECTED (4) has
     * correlation 8, SENSOR_DISCONNECTED. Data events use -1 for both.
     */
    private final long mCorrelation;

    /**
     * Constructor.
     * 
     * @param val The value to set.
     * @param correlation a value to get the next state
     */
    private EnvironmentStateEvent(final long val, final long correlation) {
        mValue = val;
        mCorrelation = correlation;
    }

    /**
     * @return the correlationValue
     */
    public long getCorrelation() {
        return mCorrelation;
    }

    /**
     * @return the value
     */
    public long getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        // Returns the numeric value, not the constant name. Use name() to get the identifier.
        return String.valueOf(mValue);
    }
}
