package de.weltalor.umd.accessory.sensor;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import de.weltalor.umd.R;
import de.weltalor.umd.accessory.protocol.MQTTConstants.MessageType;
import de.weltalor.umd.accessory.protocol.MQTTConstants.QoS;
import de.weltalor.umd.accessory.protocol.ProtocolMessage;
import de.weltalor.umd.accessory.protocol.messages.ConnectMessage;
import de.weltalor.umd.accessory.protocol.messages.DeleteGuestUserMessage;
import de.weltalor.umd.accessory.protocol.messages.DeviceInfoMessage;
import de.weltalor.umd.accessory.protocol.messages.EmptyMessage;
import de.weltalor.umd.accessory.protocol.messages.FlashResultMessage;
import de.weltalor.umd.accessory.protocol.messages.OutgoingMessage;
import de.weltalor.umd.accessory.protocol.messages.PublishMessage;
import de.weltalor.umd.accessory.protocol.messages.PublishType;
import de.weltalor.umd.accessory.protocol.messages.ResultIndexMessage;
import de.weltalor.umd.accessory.protocol.messages.ReturnCodeMessage;
import de.weltalor.umd.accessory.protocol.messages.ShortValueMessage;
import de.weltalor.umd.accessory.protocol.messages.ShowBlinkCodeMessage;
import de.weltalor.umd.accessory.protocol.messages.UpdateLicensePlateMessage;
import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.data.db.UmdDbAdapter;
import de.weltalor.umd.data.db.UmdDbDataAccessHelper;
import de.weltalor.umd.data.db.event.CorrelationIds;
import de.weltalor.umd.data.db.event.SensorDataContract;
import de.weltalor.umd.data.db.event.SensorEvent;
import de.weltalor.umd.data.db.event.UserAccount;
import de.weltalor.umd.framework.core.service.ServiceLocator;
import de.weltalor.umd.layer.model.database.sensor.Sensor;
import de.weltalor.umd.layer.model.database.sensor.converter.SensorStateConverter;
import de.weltalor.umd.layer.model.database.supportLog.SupportLogType;
import de.weltalor.umd.layer.services.core.bluetooth.scan.delay.BluetoothScanDelayType;
import de.weltalor.umd.layer.services.core.bluetooth.scan.delay.ScanDelayRequest;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateInfo;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateReporter;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.util.SensorStatus;
import de.weltalor.umd.util.UserAccountType;
import de.weltalor.umd.vo.SensorAccountVO;
import de.weltalor.umd.vo.SensorDataVO;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

import org.json.JSONException;

/**
 * Drives the connect sequence with one sensor: sends the CONNECT packet for the chosen
 * SensorConnectMode, reacts to the connection and publish acknowledgements from the environment
 * state machine, and returns to DEFAULT_CONNECTION once a setup action is done. All outgoing bytes
 * go to the SensorDataQueue, never straight to the connection.
 */
public class AccessoryInteractionPrepare implements Observer {

    private static final String TAG = "AccessoryInteractionPrepare";
    /**
     * Account type sent in the CONNECT packet when the fixed test identity is used.
     */
    private static final UserAccountType MAIN_USER_TYPE = UserAccountType.MAIN_USER;

    /** Context */
    private final WeakReference<Context> contextRef;

    /** Queue für Sensordaten. */
    private final SensorDataQueue listener;

    /** BT-Verbindung. Repräsentiert den Sensor */
    private final AccessoryConnection sensorIdentity;

    /** Communication state callback */
    private final AccessoryStateListener callback;

    /** Delete guest user sequence */
    private Queue<CorrelationIds> pendingUsers;

    /** Current user account */
    private UserAccount currentUser;

    /** Current SensorConnectMode */
    private volatile SensorConnectMode connectMode;

    /** Whether the sensor supports a bidirectional watchdog */
    private boolean bidirectionalWatchdog = false;

    /** Environment state events */
    private EnvironmentStateReporter stateHandler;

    /** Sensor firmware update */
    private FlashSensor watchdog;

    /**
     * When set, buildConnectPacket sends fixed test values instead of the stored account, company
     * id and phone id.
     */
    private boolean useTestUser;

    public AccessoryInteractionPrepare(final WeakReference<Context> contextRef,
                                final SensorDataQueue listener,
                                final AccessoryConnection sensorIdentity,
                                final boolean useTestUser) {
        this(contextRef, listener, sensorIdentity, AccessoryCommunicationManager.getInstance(),
                EnvironmentStateMachine.getInstance(), useTestUser);
    }

    public AccessoryInteractionPrepare(final WeakReference<Context> contextRef, final SensorDataQueue listener,
                                final AccessoryConnection sensorIdentity,
                                final AccessoryStateListener callback,
                                final EnvironmentStateReporter stateHandler,
                                final boolean useTestUser) {
        // Subscribes before the fields are assigned; only the events listed here reach update(),
        // and release() removes the subscription again.
        EnvironmentStateMachine.getInstance().addObserver(this,
                EnvironmentStateEvent.SENSOR_CONNECTION_ACK,
                EnvironmentStateEvent.SENSOR_PUBLISH_ACK,
                EnvironmentStateEvent.INTERNATIONAL_POSITION,
                EnvironmentStateEvent.SIM_VALID,
                EnvironmentStateEvent.SIM_INVALID,
                EnvironmentStateEvent.TELEPHONE_NETWORK_AVAILABLE,
                EnvironmentStateEvent.TELEPHONE_NETWORK_NOT_AVAILABLE,
                EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_PACKAGE,
                EnvironmentStateEvent.WATCHDOG_TRIGGER);
        this.contextRef = contextRef;
        this.listener = listener;
        this.sensorIdentity = sensorIdentity;
        this.callback = callback;
        this.stateHandler = stateHandler;
        this.useTestUser = useTestUser;
    }

    /** Defines the sequence to prepare a sensor */
    public enum SensorConnectMode {
        /**
         * Every mode except DEFAULT_CONNECTION connects with ConnectionMode.SETUP; the mode then
         * decides what happens after the connection acknowledgement.
         */
        SETUP_SENSOR_DELETE_GUEST_USER,
        SETUP_SENSOR_DELETE_ALL_GUEST_USER,
        SETUP_SENSOR_RESET,
        SETUP_SENSOR_FLASH,
        SETUP_SENSOR_UPDATE_LICENSE_PLATE,
        DEFAULT_CONNECTION;
    }

    /**
     * Current connect mode.
     *
     * @return connect mode
     */
    public SensorConnectMode getConnectMode() {
        return connectMode;
    }

    /**
     * User account the connected sensor session runs for.
     *
     * @return current user, or <code>null</code> before the first connect packet
     */
    public UserAccount getCurrentUser() {
        return currentUser;
    }

    /**
     * Stops a running firmware flash and stops observing environment events.
     */
    public void release() {
        // The flasher is stopped before the observer is removed, so no flash package arrives for a
        // flasher that has already been dropped.
        if (watchdog != null) {
            watchdog.stop();
            watchdog = null;
        }
        EnvironmentStateMachine.getInstance().removeObserver(this);
    }

    /**
     * Starts to connect to the sensor based on the given user information.
     *
     * @param user sensor user information.
     * @param connectMode runtime mode.
     * @return <code>true</code> connection states were send successfully, else <code>false</code>.
     */
    private boolean switchMode(final UserAccount user, final SensorConnectMode connectMode) {
        // Every mode change goes through here. The mode is stored even when no CONNECT packet is
        // sent, so later acknowledgements are dispatched by the new mode.
        Logger.verbose(TAG, "Switched SensorConnectMode from " + (this.connectMode == null ?
                "Unbekannt" : this.connectMode.toString()) + " to " + connectMode.toString());
        currentUser = user;
        this.connectMode = connectMode;
        // The flasher and the watchdog capability belong to one connection. Both are rebuilt: the
        // flasher by startFirmwareFlash, the capability by the next connection acknowledgement.
        watchdog = null;
        bidirectionalWatchdog = false;
        boolean result = false;
        // A null user sends nothing and returns false. The mode has still changed.
        if (currentUser != null) {
            switch (this.connectMode) {
                case DEFAULT_CONNECTION:
                    result = connectAsNormal(currentUser);
                    break;
                case SETUP_SENSOR_DELETE_GUEST_USER:
                case SETUP_SENSOR_DELETE_ALL_GUEST_USER:
                case SETUP_SENSOR_FLASH:
                case SETUP_SENSOR_RESET:
                case SETUP_SENSOR_UPDATE_LICENSE_PLATE:
                    result = connectSetup(currentUser);
                    break;
            }
        }
        return result;
    }

    /**
     * Sends the initial bluetooth connection packet in normal mode.
     *
     * @param user sensor user information.
     * @return <code>true</code> connection states were send successfully, else <code>false</code>.
     */
    private boolean connectAsNormal(final UserAccount user) {
        boolean result;
        try {
            result = sendPacket(buildConnectPacket(ConnectMessage.ConnectionMode.NORMAL, user));
        } catch (JSONException e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);
            result = false;
        }
        return result;
    }

    /**
     * Generates the connect packet for the given mode.
     *
     * @param mode sensor mode.
     * @param userAccount sensor user information.
     * @return connection packet
     * @throws JSONException if the connection packet is unavailable.
     */
    protected final ProtocolMessage buildConnectPacket(final ConnectMessage.ConnectionMode mode
            , final UserAccount userAccount) throws JSONException {
        ConnectMessage payload;

        // The test identity ignores userAccount, so the call may pass a user without sensor data.
        if (useTestUser) {
            ConnectMessage.Builder connectBuilder = new ConnectMessage.Builder();
            connectBuilder.setAccountAlias("004200");
            connectBuilder.setConnectionMode(mode);
            connectBuilder.setRegistrationDate(42L);
            connectBuilder.setTgicCompanyId(42000000);
            connectBuilder.setUserAccountType(MAIN_USER_TYPE);
            connectBuilder.setPhoneId("--424242--");

            payload = connectBuilder.build();
        } else {

            // Read tgic company id from strings.xml
            String tgicCompanyIdString = contextRef.get().getString(R.string.tgic_company_id);
            // The company id resource must parse as an int. A NumberFormatException is not a
            // JSONException and passes through the catch blocks of connectAsNormal and
            // connectSetup.
            int tgicCompanyId = Integer.valueOf(tgicCompanyIdString);

            String phoneId = de.weltalor.umd.core.ServiceLocator.INSTANCE.getData().getPhoneId();

            ConnectMessage.Builder connectBuilder = new ConnectMessage.Builder();
            connectBuilder.setAccountAlias(userAccount.getAccountAlias());
            connectBuilder.setConnectionMode(mode);
            connectBuilder.setRegistrationDate(userAccount.getSensorData().getRegistrationDate());
            connectBuilder.setTgicCompanyId(tgicCompanyId);
            connectBuilder.setUserAccountType(userAccount.getAccountType());
            connectBuilder.setPhoneId(phoneId);

            payload = connectBuilder.build();
        }

        ProtocolMessage.MessageBuilder protocolBuilder =
                new ProtocolMessage.MessageBuilder(false, QoS.LOW, false,
                        MessageType.CONNECT);
        protocolBuilder.withPayload(payload);

        return protocolBuilder.build();
    }

    /**
     * Sends the initial bluetooth connection packet in sensor setup mode.
     *
     * @param user sensor user information.
     * @return <code>true</code> connection state is send successfully, else <code>false</code>.
     */
    private boolean connectSetup(final UserAccount user) {
        boolean result;
        try {
            result = sendPacket(buildConnectPacket(ConnectMessage.ConnectionMode.SETUP, user));
        } catch (JSONException e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);
            result = false;
        }
        return result;
    }

    /**
     * Finds the user for the connected sensor.
     *
     * @param context application context.
     * @param sensorIdentity BT sensor.
     * @return sensor user information or <code>null</code> if not found.
     */
    private UserAccount findUser(final Context context, final AccessoryConnection sensorIdentity) {
        UserAccount user = null;
        // A missing context, connection or device name yields null without touching the database.
        if (context != null && sensorIdentity != null && sensorIdentity.getName() != null) {
            try {
                SensorEvent sensorData
                        = UmdDbDataAccessHelper.findSensorDataByCode(context, sensorIdentity.getName());
                // Only a VALID stored record reuses its user. Any other status, or no record,
                // attaches fresh sensor data to the current account. Exceptions during the lookup
                // also yield null.
                if (sensorData != null && sensorData.getStatus() == SensorStatus.VALID) {
                    user = loadUser(context, sensorData);
                } else {
                    user = createUserFromSensor(context, sensorIdentity);
                }
            } catch (Exception e) {
                // lookup failed, no user
                Logger.errorWithThrowable(TAG, e.getMessage(), e);
            }
        }
        return user;
    }

    /**
     * Attaches new sensor data for the given sensor to the current user account.
     *
     * @param context application context.
     * @param sensorIdentity BT sensor.
     * @return current user account or <code>null</code> if not available.
     */
    private UserAccount createUserFromSensor(final Context context, final AccessoryConnection sensorIdentity) {
        UserAccount user;
        if (context != null) {
            user = UmdDbDataAccessHelper.findCurrentUserAccount(context);
            if (user != null) {
                // The new record starts VALID and unsynchronized, stamped with the current time.
                // handleConnectionAck later stores it and runs cleanupUsers because it is
                // unsynchronized.
                SensorDataContract.Builder builder = new SensorDataVO.SensorDataBuilder();
                builder.setDeviceCode(sensorIdentity.getName());
                builder.setStatus(SensorStatus.VALID);
                builder.setCreationTime(System.currentTimeMillis());
                builder.setSynchronized(Boolean.FALSE);
                builder.setUserAccount(user);
                user.setSensorData(builder.build());
            }
        } else {
            user = null;
        }
        return user;
    }

    /**
     * Continues the connect sequence after the sensor acknowledged the connection.
     *
     * @param user sensor user information.
     * @param sensorData sensor data.
     * @param message device information.
     */
    private void handleConnectionAckState(final SensorConnectMode connectMode,
                                          final Queue<CorrelationIds> pendingUsers,
                                          final UserAccount user, final SensorEvent sensorData,
                                          final DeviceInfoMessage message) {
        // Reads the versions that handleConnectionAck has just copied into the sensor data, so
        // that method must run first.
        bidirectionalWatchdog = isWatchdogSupported(sensorData);

        final int returnCode = message.getReturnCode();
        // Any non-negative code counts as connected, including the positive error codes handled
        // below.
        if (returnCode >= 0) {
            notifySensorConnected(contextRef.get(), sensorData.getMacAddress());
        }
        if (returnCode != 0) {
            // handleErrorCode returning true means disconnect, except in SETUP_SENSOR_RESET, where
            // the error branch is always taken. Reset and license-plate modes then fall back to
            // DEFAULT_CONNECTION. handleErrorCode may itself have switched to
            // SETUP_SENSOR_DELETE_ALL_GUEST_USER.
            if (!handleErrorCode(message, contextRef.get())
                    || connectMode == SensorConnectMode.SETUP_SENSOR_RESET) {

                if (connectMode == SensorConnectMode.SETUP_SENSOR_RESET
                        || connectMode ==
                        SensorConnectMode.SETUP_SENSOR_UPDATE_LICENSE_PLATE) {
                    setConnectMode(SensorConnectMode.DEFAULT_CONNECTION);
                }
            } else {
                callback.disconnect();
            }
        } else {
            // Code 0 starts the action belonging to the mode captured when the acknowledgement
            // arrived.
            if (connectMode == SensorConnectMode.SETUP_SENSOR_DELETE_GUEST_USER) {
                if (pendingUsers != null && pendingUsers.size() > 0) {
                    // Sends only the head of the queue. The entry stays queued until its publish
                    // acknowledgement arrives in handleDeleteGuestResponse.
                    if (!sendGuestDelete(contextRef.get(), pendingUsers)) {
                        // trigger failed
                        onInteractionFailed();
                    }
                }

            } else if (connectMode == SensorConnectMode.SETUP_SENSOR_RESET) {
                sendResetUms();
            }  else if (connectMode == SensorConnectMode.SETUP_SENSOR_DELETE_ALL_GUEST_USER) {
                sendDeleteAllGuests();

            }  else if (connectMode == SensorConnectMode.SETUP_SENSOR_FLASH) {
                // A flash that is already running is not started a second time on a reconnect.
                if (!EnvironmentStateEvent.matches(stateHandler.getState(),
                        EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_STARTED)) {
                    // A guest flashes only when its firmware is outdated and otherwise returns to
                    // the default connection. A main user reaches this mode through
                    // checkFirmwareFlash, which has already checked the version.
                    if (user.getAccountType() == UserAccountType.GUEST) {
                        if (isFirmwareOutdated(message.getSwVersionMajor(), message.getSwVersionMinor())) {
                            stateHandler.publishEvent(contextRef.get(),
                                    EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_STARTED);
                            startFirmwareFlash(contextRef.get());
                        } else {
                            // sensor ist schon auf dem aktuellen Stand.
                            setConnectMode(SensorConnectMode.DEFAULT_CONNECTION);
                        }
                    } else {
                        stateHandler.publishEvent(contextRef.get(),
                                EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_STARTED);
                        startFirmwareFlash(contextRef.get());
                    }
                }
            } else if (connectMode == SensorConnectMode.SETUP_SENSOR_UPDATE_LICENSE_PLATE) {
                sendLicensePlate(contextRef.get());
            }
        }
    }

    /**
     * Publishes the sensor connected event unless it is already active.
     *
     * @param context application context.
     * @param macAddress address of the connected sensor.
     */
    private void notifySensorConnected(final Context context, final String macAddress) {
        // Publishes SENSOR_CONNECTED only on the transition into that state, so repeated
        // acknowledgements do not republish it.
        long state = EnvironmentStateMachine.getInstance().getState();
        EnvironmentStateEvent event = EnvironmentStateEvent.SENSOR_CONNECTED;
        if (EnvironmentStateEvent.matches(state, event)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("MacAddress", macAddress);
        EnvironmentStateMachine.getInstance().publishEventWithBundle(context, bundle, event);
    }

    /**
     * Stores the reported device information and logs the sensor connection.
     *
     * @param data       device information.
     */
    private void handleConnectionAck(final DeviceInfoMessage data) {
        final String bluetoothProtocol = String.valueOf(data.getProtocolVersion());
        final String hardwareVersion = String.valueOf(data.getHwVersion());
        final String softwareMajor = String.valueOf(data.getSwVersionMajor());
        final String softwareMinor = String.valueOf(data.getSwVersionMinor());

        // Copies the current sensor data and replaces only the reported versions and protocol. The
        // numbers are stored as strings, and isWatchdogSupported parses them back.
        SensorDataContract.Builder builder = new SensorDataVO.SensorDataBuilder(currentUser.getSensorData());
        builder.setBluetoothProtocol(bluetoothProtocol);
        builder.setHardwareVersion(hardwareVersion);
        builder.setSoftwareMinor(softwareMinor);
        builder.setSoftwareMajor(softwareMajor);
        builder.setUserAccount(currentUser);
        SensorEvent sensorData = builder.build();
        currentUser.setSensorData(sensorData);

        ServiceLocator serviceLocator = ServiceLocator.instance;

        serviceLocator
                .getSupportLogger()
                .log(System.currentTimeMillis(), SupportLogType.SENSOR_CONNECTED);

        // A record without a database id is passed with id 0.
        Sensor localSensor = new Sensor(sensorData.getId() == null ? 0L : sensorData.getId().intValue(),
                currentUser.getId().intValue(), sensorData.getRegistrationDate(), sensorData.getHardwareVersion(),
                sensorData.getSoftwareMajor(), sensorData.getSoftwareMinor(),
                sensorData.getBluetoothProtocol(),
                new SensorStateConverter().fromInt(sensorData.getStatus().getValue()),
                sensorData.getMacAddress(), sensorData.isSynchronized());

        // A negative return code only updates the version info of the stored sensor. Any other
        // code stores the whole sensor.
        if (data.getReturnCode() < 0) {
            serviceLocator
                    .getSensorRepository()
                    .updateSensorInfo(Long.valueOf(currentUser.getId().intValue()),
                            sensorData.getMacAddress(),
                            bluetoothProtocol,
                            hardwareVersion,
                            softwareMajor,
                            softwareMinor);
        } else {
            Context context = contextRef.get();
            serviceLocator
                    .getSensorRepository()
                    .storeSensor(context, Long.valueOf(currentUser.getId().intValue()), localSensor);

            // Only records not yet synchronized trigger cleanupUsers, for example one just created
            // by createUserFromSensor.
            if (!sensorData.isSynchronized()) {
                serviceLocator
                        .getSensorRepository()
                        .cleanupUsers(context, Long.valueOf(currentUser.getId().intValue()), localSensor);
            }
        }
    }

    /**
     * Handles a non-zero return code of the connection acknowledgement.
     *
     * @param message device information.
     * @param context the application context
     * @return <code>true</code> if the sensor should be disconnected, else <code>false</code>.
     */
    private boolean handleErrorCode(final DeviceInfoMessage message
            , final Context context) {
        // Only called with a non-zero code. Codes 1 and 3 return false even without a context;
        // code 3 moves a main user to deleting all guests.
        boolean result = true;
        int returnCode = message.getReturnCode();

        if (returnCode == 1) {
            return false;
        } else if (returnCode == 3) {
            if (currentUser.getAccountType() == UserAccountType.MAIN_USER) {
                switchMode(currentUser, SensorConnectMode.SETUP_SENSOR_DELETE_ALL_GUEST_USER);
            }
            return false;
        }

        // Without a context, every code except 1 and 3 returns false and publishes nothing.
        if (context != null) {
            // invalid sensor
            if (returnCode <= 0) {
                // Negative codes delay scanning and put the sensor on the compat list. Code -2
                // first deletes the stored sensor record. All negative codes ask for a disconnect.
                if (returnCode == -2) {
                    deleteSensorRecord(context);
                }
                Bundle bundle = ScanDelayRequest.BundleFactory
                        .toBundle(BluetoothScanDelayType.INVALID_SENSOR_RETURN_CODE);
                stateHandler.publishEventWithBundle(context
                        , bundle
                        , EnvironmentStateEvent.DELAY_SENSOR_SCANNING);

                Bundle bundle2 = new Bundle();
                bundle2.putString("macAddress", currentUser.getSensorData().getMacAddress());
                stateHandler.publishEventWithBundle(context, bundle2, EnvironmentStateEvent.SENSOR_ADD_TO_COMPAT_LIST);

                return result;
            }

            // Code 4 delays scanning and keeps the connection. Positive codes other than 2 and 4
            // ask for a disconnect.
            if (returnCode != 2) {
                if (returnCode != 4) {
                    return result;
                }
                Bundle bundle = ScanDelayRequest.BundleFactory
                        .toBundle(BluetoothScanDelayType.FIRST_GUEST_CONNECT_DENIED);
                stateHandler.publishEventWithBundle(context, bundle, EnvironmentStateEvent.DELAY_SENSOR_SCANNING);
                return false;
            }

            // no guest user allowed
            if (currentUser.getAccountType() == UserAccountType.MAIN_USER) {
                // Code 2: a main user switches to deleting all guests; a guest gets false and no
                // mode change.
                switchMode(currentUser, SensorConnectMode.SETUP_SENSOR_DELETE_ALL_GUEST_USER);
            }
        }
        return false;
    }

    private void deleteSensorRecord(final Context context) {
        try {
            SensorEvent data = UmdDbDataAccessHelper.findSensorDataByCode(context,
                    sensorIdentity.getName());
            UmdDbAdapter.getInstance(contextRef.get()).getSensorAccess().delete(data);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);
        }
    }

    /**
     * Checks the result index of a flash response.
     *
     * @param context the application context
     * @param message result index message.
     * @return <code>false</code> if flashing can continue (result index 96 or 97), else <code>true</code>.
     */
    private boolean isAccepted(final Context context, final ResultIndexMessage message) {
        if (context != null) {
            int resultIndex = message.getReturnCode();
            // Result index 96 or 97 lets the flash continue. Any other index, or a null context,
            // returns true, and handleResultIndex disconnects.
            if (resultIndex == 96 || resultIndex == 97) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles generic return code.
     *
     * @param context the application context
     * @param data return code data.
     * @return <code>true</code> if command was accepted, else <code>false</code>.
     */
    private boolean isExpectedResponse(final Context context, final ReturnCodeMessage data) {
        if (context != null) {
            int returnCode = data.getReturnCode();
            // -21 is accepted like 0. A null context accepts every code.
            if (returnCode != -21 && returnCode != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the license plate of the main user to the sensor.
     * @param context application context.
     */
    private void sendLicensePlate(final Context context) {
        final UserAccount userAccount = UmdDbDataAccessHelper.findCurrentUserAccount(context);

        // Only a main user's plate is sent. For other accounts nothing is sent and the mode
        // remains SETUP_SENSOR_UPDATE_LICENSE_PLATE.
        if (userAccount.getAccountType() == UserAccountType.MAIN_USER) {
            final String licensePlate = userAccount.getLicensePlate();
            final UpdateLicensePlateMessage payload = new UpdateLicensePlateMessage(licensePlate);
            final ProtocolMessage.MessageBuilder protocolMessageBuilder
                    = new ProtocolMessage.MessageBuilder(false, QoS.LOW, false
                    , MessageType.PUBLISH);
            protocolMessageBuilder.withPayload(payload);
            final boolean success = sendPacket(protocolMessageBuilder.build());

            Logger.verbose(TAG, "Updating license plate on sensor: " + success
                            + ", license plate: " + licensePlate);
        }
    }

    /**
     * Handles firmware flash execution result.
     *
     * @param data firmware flash result message.
     */
    private void handleFirmwareUpdate(final Bundle data) {
        if (connectMode == SensorConnectMode.SETUP_SENSOR_FLASH) {
            // request is either a fw flash package or ack for the last send package
            byte[] binaryData = data.getByteArray("SensorFlashResponse");
            // A 2-byte response acknowledges one flash package. A 4-byte response carries the
            // final flash result. Other lengths are ignored. A missing array throws, and update()
            // then disconnects.
            if (binaryData.length == 2) {
                handleFlashPackage(data);
            } else if (binaryData.length == 4) {
                handleFlashResponse(data);
            }
        } else {
            callback.disconnect();
        }
    }

    private void handleLicensePlateCheck(final DeviceInfoMessage message) {
        try {
            int hwv = message.getIBeaconMajor();
            int major = message.getIBeaconMinor();
            // The license plate update is requested only when both generation values (the
            // sensor's iBeacon major/minor, i.e. the stored plate hash) are 0.
            if (hwv == 0 && major == 0) {
                setConnectMode(SensorConnectMode.SETUP_SENSOR_UPDATE_LICENSE_PLATE);
            }
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);
        }
    }

    /**
     * Logs the result of the license plate update and returns to the default connection.
     *
     * @param data return code data.
     */
    private void handleLicensePlateUpdate(final ReturnCodeMessage data) {
        if (data != null) {
            String msg = null;
            // The return code is only logged. The switch below returns to the default connection
            // on success and on failure alike.
            switch (data.getReturnCode()) {
                case 0:
                    break;
                case -15:
                    msg = "SETUP_ACTION_IN_WRONG_MODE";
                    break;
                case -16:
                    msg = "UNAUTHORIZED";
                    break;
                case -19:
                    msg = "UNKNOWN_ERROR";
                    break;
                default: msg = "Unknown Error";
            }
            if (msg == null) {
                Logger.verbose(TAG, "Successfully updated license plate");
            } else {
                Logger.verbose(TAG, "Failed to update license plate, return code: " + msg);
            }
        }
        switchMode(this.currentUser, SensorConnectMode.DEFAULT_CONNECTION);
    }

    /***
     * Requests a reset of the UMS.
     */
    private void sendResetUms() {
        final PublishMessage payload = new PublishMessage(PublishType.RESET_UMS);
        final ProtocolMessage.MessageBuilder builder
                = new ProtocolMessage.MessageBuilder(false, QoS.LOW, false
                , MessageType.PUBLISH);
        builder.withPayload(payload);
        sendPacket(builder.build());
    }

    private void sendDeleteAllGuests() {
        final PublishMessage payload = new PublishMessage(PublishType.DELETE_ALL_GUEST_USER);
        final ProtocolMessage.MessageBuilder builder
                = new ProtocolMessage.MessageBuilder(false, QoS.LOW, false
                , MessageType.PUBLISH);
        builder.withPayload(payload);
        sendPacket(builder.build());
    }

    /**
     * Decides whether the sensor firmware supports a bidirectional watchdog.
     *
     * @param sensorData sensor data.
     */
    protected boolean isWatchdogSupported(final SensorEvent sensorData) {
        if (sensorData != null) {
            try {
                int major = Integer.parseInt(sensorData.getSoftwareMajor());
                int minor = Integer.parseInt(sensorData.getSoftwareMinor());
                // Example: 9.4 gives false, 9.5 gives true, 10.0 gives true. A version that does
                // not parse as an integer gives false.
                return major > 9 || major == 9 && minor >= 5;
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, e.getMessage(), e);
            }
        } else {
            Logger.error(TAG, "Illegal user / sensor correlation to determine the"
                    + " bidirectional watchdog state! Watchdog won't be sent.");
        }
        return false;
    }

    /**
     * Sends a watchdog ping if the sensor supports a bidirectional watchdog.
     *
     * @return <code>true</code> if the ping was sent, else <code>false</code>.
     */
    protected boolean sendWatchdog() {
        boolean successful = false;
        // Without bidirectional watchdog support nothing is sent and the result is false.
        if (bidirectionalWatchdog) {
            EmptyMessage payload = new EmptyMessage();
            ProtocolMessage.MessageBuilder builder
                    = new ProtocolMessage.MessageBuilder(false, QoS.LOW, false
                    , MessageType.PING);
            builder.withPayload(payload);
            successful = sendPacket(builder.build());
        }
        return successful;
    }

    /**
     * Maps SIM and network state events to a blink code and sends it to the sensor.
     *
     * @param stateEvent environment state event.
     * @param bundle event data.
     */
    private void handleEnvironmentEvent(final EnvironmentStateEvent stateEvent
            , Bundle bundle) {
        if (stateEvent != null) {
            if (bundle == null) {
                bundle = new Bundle();
            }

            // A blinkCode already in the bundle wins. Otherwise SIM valid or network available
            // maps to SEQUENCE_0, and SIM invalid or no network maps to SEQUENCE_1. The caller's
            // bundle is modified in place.
            if (!bundle.containsKey("blinkCode")) {
                if (stateEvent == EnvironmentStateEvent.SIM_VALID
                        || stateEvent == EnvironmentStateEvent.TELEPHONE_NETWORK_AVAILABLE) {
                    bundle.putInt("blinkCode"
                            , ShowBlinkCodeMessage.BlinkCode.SEQUENCE_0.getCode());
                } else if (stateEvent == EnvironmentStateEvent.SIM_INVALID
                        || stateEvent == EnvironmentStateEvent.TELEPHONE_NETWORK_NOT_AVAILABLE) {
                    bundle.putInt("blinkCode"
                            , ShowBlinkCodeMessage.BlinkCode.SEQUENCE_1.getCode());
                }
            }
            showBlinkCode(bundle);
        }
    }

    /**
     * Force flash request if the current version isn't supported anymore.
     *
     * @param majorVersion major version.
     * @param minorVersion minor version.
     * @return <code>true</code> if the firmware isn't compatible, else <code>false</code>.
     */
    private boolean isFirmwareOutdated(final int majorVersion, final int minorVersion) {
        final de.weltalor.umd.core.ServiceLocator configLocator = de.weltalor.umd.core.ServiceLocator.INSTANCE;
        // True if the major is below the required one, or equal with a lower minor.
        return majorVersion
                < configLocator.getData().getRequiredMajorVersion()
                || majorVersion == configLocator.getData().getRequiredMajorVersion() && minorVersion
                < configLocator.getData().getRequiredMinorVersion();
    }
    /**
     * Sends a blink code message if the data contains a blink code.
     *
     * @param data event info
     */
    private void showBlinkCode(final Bundle data) {
        if (data != null && data.containsKey("blinkCode")) {
            try {
                ShowBlinkCodeMessage payload = new ShowBlinkCodeMessage(data);

                final ProtocolMessage.MessageBuilder builder
                        = new ProtocolMessage.MessageBuilder(false, QoS.LOW, false
                        , MessageType.PUBLISH);
                builder.withPayload(payload);
                sendPacket(builder.build());

            } catch (Exception e) {
                Logger.info(TAG, e.getMessage() != null
                        ? e.getMessage() : "onSensorErrorNotification: null");
            }
        }
    }

    /**
     * Handles the result index of a flash publish acknowledgement.
     *
     * @param context application context.
     * @param data result index message.
     */
    private void handleResultIndex(final Context context
            , final ResultIndexMessage data) {
        if (data != null) {
            // isAccepted returning true means stop: the sensor is disconnected.
            if (isAccepted(context, data)) {
                callback.disconnect();
            } else {
                try {
                    // The flasher must exist here. It is created by startFirmwareFlash, and
                    // switchMode sets it to null.
                    watchdog.applyResultIndex(data);
                    sendMessage(watchdog.nextPackage());
                } catch (IOException | IllegalAccessException e) {
                    callback.disconnect();
                }
            }
        } else {
            onInteractionFailed();
        }
    }

    /**
     * Handles the acknowledgement of a flash package.
     *
     * @param data acknowledgement message.
     */
    private void handleFlashPackage(final Bundle data) {
        ShortValueMessage response = new ShortValueMessage(data
                .getByteArray("SensorFlashResponse"));
        // processAck yields a result code that is read like a final flash result: 0 and 0xEF
        // continue, anything else disconnects.
        if (handleFirmwareResult(watchdog.processAck(response), contextRef.get())) {
            callback.disconnect();
        } else {
            try {
                // No further package means the sensor's final 4-byte result is awaited in
                // handleFlashResponse.
                if (watchdog.hasNextPackage()) {
                    sendMessage(watchdog.nextPackage());
                }
            } catch (IOException e) {
                callback.disconnect();
            }
        }
    }

    /**
     * Disconnects the sensor on an international position.
     */
    private void handleInternationalPosition() {
        Logger.error(TAG, "International position. Force sensor disconnect");
        callback.disconnect();
    }

    /**
     * In case of an unexpected scenario while communication with the sensor, the sensor should
     * be disconnected immediately.
     */
    private void onInteractionFailed() {
        Logger.verbose(TAG, "onSensorInteractionFail()");
        callback.disconnect();
    }

    /**
     * Checks the reset response for success.
     * @param context application context.
     * @param data return code data.
     * @return <code>true</code> if the return code signals success, else <code>false</code>
     */
    private boolean isSuccessCode(final Context context, final ReturnCodeMessage data) {
        return context != null && data.getReturnCode() == 0;
    }

    /**
     * Checks the delete all guests response for success.
     * @param context application context.
     * @param data return code data.
     * @return <code>true</code> if the return code signals success, else <code>false</code>
     */
    private boolean isDeleteSuccessful(final Context context, final ReturnCodeMessage data) {
        return context != null && data.getReturnCode() == 0;
    }

    /**
     * Handles the response to the delete all guests request.
     *
     * @param context application context.
     * @param data return code data.
     */
    private void handleDeleteAllGuestsResponse(final Context context, final ReturnCodeMessage data) {
        if (data != null) {
            // Only a main user whose delete succeeded has its CREATED_GUEST accounts removed. In every case
            // the connection then returns to DEFAULT_CONNECTION.
            if (currentUser.getAccountType() == UserAccountType.MAIN_USER && isDeleteSuccessful(context, data)) {
                UmdDbAdapter.getInstance(context).getAccountAccess()
                        .deleteByMainAccountAndType(currentUser, UserAccountType.CREATED_GUEST);
            }
            // A failed CONNECT packet on the way back to the default connection ends the
            // interaction.
            if (!switchMode(currentUser, SensorConnectMode.DEFAULT_CONNECTION)) {
                onInteractionFailed();
            }
        } else {
            onInteractionFailed();
        }
    }

    private boolean hasGuestUsers(final Context context, final UserAccount user,
                                   final AccessoryConnection sensorIdentity) {
        boolean found = false;
        // Refills pendingUsers as a side effect, even when the result is false.
        if (sensorIdentity != null && sensorIdentity.getName() != null && user != null &&
                user.getId() != null) {
            List<SensorAccountVO> sensorAccounts
                    = UmdDbDataAccessHelper.listEventsByKey(context, sensorIdentity.getName());

            pendingUsers = sensorAccounts != null ? new ArrayDeque<>(sensorAccounts) : null;

            if (pendingUsers != null && pendingUsers.size() > 0) {
                // A main user clears every stored guest entry. A guest only clears itself, and
                // only when it is the single entry for this sensor. The entries are cast to
                // SensorAccountVO for that check.
                if (user.getAccountType() == UserAccountType.MAIN_USER) {
                    found = true;
                } else if (user.getAccountType() == UserAccountType.GUEST
                        && pendingUsers.size() == 1
                        && ((SensorAccountVO) pendingUsers.peek()).getUserAccountId().equals(user.getId())) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Sends a delete request for the next pending guest user.
     *
     * @param context application context.
     * @param pendingUsers guest users to delete.
     * @return <code>true</code> if the request was sent, else <code>false</code>.
     */
    private boolean sendGuestDelete(final Context context, final Queue<CorrelationIds> pendingUsers) {
        boolean successful = false;
        // Peeks without removing, so the head stays the guest whose delete is in flight. An empty
        // queue or an unknown account sends nothing and returns false.
        CorrelationIds nextSensorAccount = pendingUsers.peek();

        if (nextSensorAccount != null) {

            // Load the guest user to delete from the database.
            UserAccount nextUser = UmdDbDataAccessHelper.findUserAccountById(context
                    , nextSensorAccount.getUserAccountId());
            if (nextUser != null) {
                final DeleteGuestUserMessage payload = new DeleteGuestUserMessage(nextUser.getAccountAlias());
                final ProtocolMessage.MessageBuilder builder
                        = new ProtocolMessage.MessageBuilder(false, QoS.LOW, false
                        , MessageType.PUBLISH);

                builder.withPayload(payload);
                successful = sendPacket(builder.build());
            }
        }
        return successful;
    }

    /**
     * Handles the response to a delete guest user request and continues with the next guest.
     *
     * @param context application context.
     * @param pendingUsers guest users to delete.
     * @param data return code data.
     */
    private void handleDeleteGuestResponse(final Context context, final Queue<CorrelationIds> pendingUsers,
                                           final ReturnCodeMessage data) {
        if (pendingUsers != null && pendingUsers.size() > 0 && data != null) {
            // The head is removed whatever the response. An accepted code (0 or -21) also requires
            // the database delete to succeed; any other code drops the entry without deleting it
            // from the database.
            if (pollQueue(context, pendingUsers, isExpectedResponse(context, data))) {
                // After the last guest, or when the next delete cannot be sent, the connection
                // returns to default. Only if that also fails is the sensor disconnected.
                if (!sendGuestDelete(contextRef.get(), pendingUsers)
                        && !switchMode(currentUser, SensorConnectMode.DEFAULT_CONNECTION)) {
                    onInteractionFailed();
                }
            } else {
                onInteractionFailed();
            }
        } else {
            onInteractionFailed();
        }
    }

    /**
     * Removes the next pending guest user from the queue.
     *
     * @param context application context.
     * @param pendingUsers guest users to delete.
     * @param checkDatabaseSuccess whether the guest must also be deleted from the database.
     * @return <code>true</code> if the guest was handled, else <code>false</code>.
     */
    private boolean pollQueue(final Context context, final Queue<CorrelationIds> pendingUsers,
                                final boolean checkDatabaseSuccess) {
        boolean result = false;
        if (pendingUsers != null && pendingUsers.size() > 0) {
            CorrelationIds guestToBeDeleted = pendingUsers.poll();
            // With checkDatabaseSuccess false the polled entry counts as handled without a
            // database delete.
            if (!checkDatabaseSuccess
                    || UmdDbAdapter.getInstance(context)
                    .getSensorActionAccess()
                    .delete(guestToBeDeleted)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Handles the reset response.
     *
     * @param data return code data.
     */
    private void handleResetResponse(final ReturnCodeMessage data) {
        if (data != null) {
            // A successful reset marks the stored sensor RESET and disconnects. A failed reset
            // keeps the connection and returns to the default mode.
            if (isSuccessCode(contextRef.get(), data)) {
                SensorEvent sensorData = UmdDbDataAccessHelper.findSensorData(contextRef.get(), currentUser);
                if (sensorData != null) {
                    try {
                        sensorData.setStatus(SensorStatus.RESET);
                        UmdDbAdapter.getInstance(contextRef.get()).getSensorAccess().update(sensorData);
                    } catch (Exception e) {
                        Logger.error(TAG, e.getMessage());
                    }
                }
                callback.disconnect();
            } else {
                // On a failed reset the connection stays open and a normal CONNECT packet is sent.
                setConnectMode(SensorConnectMode.DEFAULT_CONNECTION);
            }
        } else {
            onInteractionFailed();
        }
    }

    /**
     * Dispatches a publish acknowledgement depending on the connect mode.
     *
     * @param connectMode current connect mode.
     * @param pendingUsers guest users to delete.
     * @param data acknowledgement data.
     */
    private void dispatchPublishAck(final SensorConnectMode connectMode,
                                    final Queue<CorrelationIds> pendingUsers, final Bundle data) {
        // Parsed for every mode, although the flash mode reads a ResultIndexMessage instead.
        // Acknowledgements in DEFAULT_CONNECTION are ignored.
        ReturnCodeMessage returnCode = new ReturnCodeMessage(data);
        if (connectMode == SensorConnectMode.SETUP_SENSOR_DELETE_ALL_GUEST_USER) {
            handleDeleteAllGuestsResponse(contextRef.get(), returnCode);
        } else if (connectMode == SensorConnectMode.SETUP_SENSOR_DELETE_GUEST_USER) {
            handleDeleteGuestResponse(contextRef.get(), pendingUsers, returnCode);
        } else if (connectMode == SensorConnectMode.SETUP_SENSOR_RESET) {
            handleResetResponse(returnCode);
        } else if (connectMode == SensorConnectMode.SETUP_SENSOR_FLASH) {
            handleResultIndex(contextRef.get(), new ResultIndexMessage(data));
        } else if (connectMode == SensorConnectMode.SETUP_SENSOR_UPDATE_LICENSE_PLATE) {
            handleLicensePlateUpdate(returnCode);
        }
    }

    /***
     * Sends packets on the accessory connection
     * @param packet protocol packet.
     * @return <code>true</code> if the packet was encoded, else <code>false</code>.
     */
    private boolean sendPacket(final ProtocolMessage packet) {
        boolean successful = false;

        if (packet != null) {
            try {
                // True means the packet was encoded and handed to sendBytes.
                sendBytes(packet.toBytes());
                successful = true;
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, e.getMessage(), e);
            }
        }
        return successful;
    }

    /**
     * Sends a generic message.
     *
     * @param outgoingMessage outgoing payload-
     * @return <code>true</code> if payload was encoded successfully, else <code>false</code>
     */
    private boolean sendMessage(final OutgoingMessage outgoingMessage) {
        boolean successful = false;
        if (outgoingMessage != null) {
            try {
                // array() returns the whole backing array, so size() must equal the bytes that
                // writeTo writes. The cast to Buffer keeps flip() bound to Buffer.flip(), which
                // newer JDKs override with a ByteBuffer return type that older runtimes lack.
                ByteBuffer buffer = ByteBuffer.allocate(outgoingMessage.size());
                outgoingMessage.writeTo(buffer);
                ((Buffer) buffer).flip();
                sendBytes(buffer.array());
                successful = true;
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, e.getMessage(), e);
            }
        }
        return successful;
    }

    /**
     * Sends encoded bytes to the sink.
     *
     * @param data encoded bytes.
     * @return <code>true</code> if the data was enqueued successfully, else <code>false</code>.
     */
    private boolean sendBytes(final byte [] data) {
        boolean success = false;
        // Null data or no queue enqueues nothing and returns false.
        if (data != null && listener != null) {
            listener.enqueue(data);
            success = true;
        }
        return success;
    }

    /**
     * Decodes the flash result response.
     *
     * @param data firmware flash result message.
     */
    private void handleFlashResponse(final Bundle data) {
        // The final result ends the flash, so the flasher's timeout is stopped before the result
        // is evaluated.
        watchdog.stop();
        final ProtocolMessage response = new ProtocolMessage.MessageBuilder(data
                .getByteArray("SensorFlashResponse")).build();

        FlashResultMessage result = new FlashResultMessage(response.getVariableHeader());
        int statusCode = result.getResultState();
        // Status 0 publishes SENSOR_FIRMWARE_UPDATE_FINISHED and restarts the app before the
        // sensor data below is saved. Status 0xEF only saves. Any other status disconnects.
        if (handleFirmwareResult(statusCode, contextRef.get())) {

            callback.disconnect();
        } else {
            // The flasher owns the sensor data updated during the flash: the new firmware version of
            // the sensor's stored record (matched by its address).
            SensorEvent sensorData = watchdog.getSensorData();
            if (sensorData != null) {
                try {
                    UmdDbAdapter.getInstance(contextRef.get()).getSensorAccess().updateFirmware(sensorData);
                } catch (RuntimeException e) {
                    Logger.error(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Handles a single firmware flash result.
     *
     * @param status return state code.
     * @return <code>true</code> if the Bluetooth connection should be closed, else <code>false</code>.
     */
    private boolean handleFirmwareResult(final int status, final Context context) {
        if (context != null) {
            // Returns false (keep the connection) for status 0 and 0xEF. Any other status, or a
            // null context, returns true.
            if (status == 0x0) {
                stateHandler.publishEvent(contextRef.get(), EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_FINISHED);
                AppInitializer.getInstance().restart(context);
            } else if (status != 0xEF) {
                return true;
            }
            return false;
        }
        return true;
    }

    public boolean reconnectIfPossible() {
        boolean result = false;
        try {
            // Lookup failures yield null and no connect attempt. Exceptions while choosing the
            // mode or sending are logged and return false.
            UserAccount user = findUser(contextRef.get(), sensorIdentity);
            if (user != null) {
                result = switchMode(user, findConnectMode(user, sensorIdentity));
            }
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Determines the connect mode for the given user.
     *
     * @param user sensor user information.
     * @param sensorIdentity BT sensor.
     * @return connect mode to start with.
     */
    private SensorConnectMode findConnectMode(final UserAccount user,
                                              final AccessoryConnection sensorIdentity) {
        SensorConnectMode stateData;

        // Pending guest deletes take priority over the firmware check.
        if (hasGuestUsers(contextRef.get(), user, sensorIdentity)) {
            stateData = SensorConnectMode.SETUP_SENSOR_DELETE_GUEST_USER;
        } else {
            stateData = SensorConnectMode.DEFAULT_CONNECTION;
            if (user.getAccountType() == UserAccountType.GUEST) {
                SensorEvent sensorData
                        = UmdDbDataAccessHelper.findSensorData(contextRef.get(), user);
                // Stored versions that are not numeric throw here; reconnectIfPossible catches
                // this and returns false.
                if (sensorData != null && isFirmwareOutdated(Integer.valueOf(sensorData.getSoftwareMajor())
                        , Integer.valueOf(sensorData.getSoftwareMinor()))) {
                    stateData = SensorConnectMode.SETUP_SENSOR_FLASH;
                }
            }
        }
        return stateData;
    }

    private UserAccount loadUser(final Context context, final SensorEvent sensorData) {
        UserAccount user = null;

        // Without a user account id on the record, the result is null.
        if (context != null && sensorData != null && sensorData.getUserAccountId() != null) {
            user = UmdDbDataAccessHelper.findUserAccountById(context, sensorData.getUserAccountId());
            user.setSensorData(sensorData);
        }

        return user;
    }

    /**
     * Trigger sensor firmware flash.
     *
     * @param context application context.
     */
    private void startFirmwareFlash(final Context context) {
        FlashSensor.FlashSensorBuilder watchdogBuilder = new FlashSensor.FlashSensorBuilder(context);
        watchdogBuilder.setSensor(callback);
        watchdogBuilder.setDeviceName(sensorIdentity.getName());
        // The flasher exists before FLASH_UMS is sent, so the first flash package from the sensor
        // finds it. It is built with a 30-second timeout.
        watchdogBuilder.timeoutSeconds(30L);
        watchdog = watchdogBuilder.build();

        PublishMessage payload = new PublishMessage(PublishType.FLASH_UMS);
        final ProtocolMessage.MessageBuilder builder
                = new ProtocolMessage.MessageBuilder(false, QoS.LOW, false
                , MessageType.PUBLISH);
        builder.withPayload(payload);
        sendPacket(builder.build());
    }

    /**
     * Starts a firmware flash or a license plate update for the main user if required.
     *
     * @param user sensor user information.
     * @param message device information.
     */
    private void checkFirmwareFlash(final UserAccount user, final DeviceInfoMessage message) {
        int returnCode = message.getReturnCode();
        // Runs after handleConnectionAckState, which publishes SENSOR_CONNECTED for non-negative
        // codes. The mode is read from the field here and may already differ from the one used
        // there.
        if (user.getAccountType() == UserAccountType.MAIN_USER
                && connectMode == SensorConnectMode.DEFAULT_CONNECTION && returnCode >= 0
                && EnvironmentStateEvent.matches(stateHandler.getState(), EnvironmentStateEvent.SENSOR_CONNECTED)) {
            // An outdated main user flashes first, so the license plate check waits for a later
            // connection.
            if (isFirmwareOutdated(message.getSwVersionMajor(), message.getSwVersionMinor())) {
                setConnectMode(SensorConnectMode.SETUP_SENSOR_FLASH);
            } else {
                handleLicensePlateCheck(message);
            }
        }
    }

    @Override
    public void update(final Observable observable, final Object event) {
        // Non-Message events are ignored. obj must be an EnvironmentStateInfo; anything else
        // throws and leads to a disconnect below.
        if (event instanceof Message) {
            try {
                Message message = (Message) event;
                final Object obj = message.obj;
                if (obj != null) {
                    EnvironmentStateInfo info = (EnvironmentStateInfo) obj;

                    switch (info.getEvent()) {
                        case SENSOR_CONNECTION_ACK: {
                            DeviceInfoMessage payload = new DeviceInfoMessage.Builder(message
                                    .getData()).build();
                            // Stores the reported versions before the acknowledgement is handled,
                            // because the watchdog check reads them from the sensor data.
                            handleConnectionAck(payload);

                            // Snapshot of the fields: handlers can call switchMode, which replaces
                            // connectMode, and the acknowledgement must be handled under the mode
                            // it belongs to.
                            SensorConnectMode connectMode = this.connectMode;
                            Queue<CorrelationIds> pendingUsers = this.pendingUsers;
                            UserAccount user = this.currentUser;
                            handleConnectionAckState(connectMode, pendingUsers, user,
                                    user.getSensorData(), payload);

                            checkFirmwareFlash(currentUser, payload);
                            break;
                        }

                        case SENSOR_PUBLISH_ACK:
                            dispatchPublishAck(this.connectMode, this.pendingUsers, message.getData());
                            break;
                        case WATCHDOG_TRIGGER:
                            sendWatchdog();
                            break;
                        case SIM_VALID:
                        case SIM_INVALID:
                        case TELEPHONE_NETWORK_AVAILABLE:
                        case TELEPHONE_NETWORK_NOT_AVAILABLE:
                            // Blink codes are suppressed while a firmware update runs.
                            if (!EnvironmentStateEvent.matches(stateHandler.getState(),
                                    EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_STARTED)) {
                                handleEnvironmentEvent(info.getEvent(), message.getData());
                            }
                            break;
                        case INTERNATIONAL_POSITION:
                            handleInternationalPosition();
                            break;
                        case SENSOR_FIRMWARE_UPDATE_PACKAGE:
                            handleFirmwareUpdate(message.getData());
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, e.getMessage(), e);
                // Any exception while handling an event ends the connection.
                callback.disconnect();
            }
        }
    }

    /**
     * Switches the current connect mode for the current user.
     *
     * @param connectMode update mode.
     * @return <code>true</code> mode was switched successfully, else <code>false</code>.
     */
    public boolean setConnectMode(final SensorConnectMode connectMode) {
        boolean successful;

        try {
            // Uses the stored user. Exceptions from building or sending the packet give false.
            successful = switchMode(currentUser, connectMode);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, e.getMessage(), e);
            successful = false;
        }

        return successful;
    }

}
