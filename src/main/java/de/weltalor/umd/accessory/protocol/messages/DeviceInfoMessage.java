package de.weltalor.umd.accessory.protocol.messages;

import android.os.Bundle;

import de.weltalor.umd.accessory.protocol.ProtocolMessage;
import de.weltalor.umd.util.ByteUtils;
import de.weltalor.umd.util.ObjectUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Diese Klasse kapselt das Schreiben der Nachricht zur Datenmanagementstation in die korrekte
 * Nutzdaten-Repräsentation (bytes).
 */
public class DeviceInfoMessage implements OutgoingMessage {

    // Hilfsattribut für alle Parameter der Geräteinformationsnachricht (Builder-Pattern).
    private final Builder params;

    /**
     * Dieser Builder ermöglicht das Setzen <i>aller</i> Nachrichten-spezifischer Parameter.
     */
    public static class Builder {

        /**
         * sensorState and returnCode default to 0 and are never checked in build(). Every other
         * int uses -1 as "not set".
         */
        private int sensorState;
        private int returnCode;
        private String uid;
        private int hwVersion = -1;
        private int swVersionMajor = -1;
        private int swVersionMinor = -1;
        private int protocolVersion = -1;
        private int btLeStatus = -1;
        private int iBeaconMajor = -1;
        private int iBeaconMinor = -1;
        private String btLeName;

        /**
         * Ermöglicht das Setzen des Sensorstatus.
         * @param sensorState Zu setzender Sensorstatus
         * @return Gibt das Builder-Objekt zurück (<code>this</code>)
         */
        public Builder setSensorState(int sensorState) {
            this.sensorState = sensorState;
            return this;
        }

        /**
         * Ermöglicht den setzen des Returncodes.
         *
         * @param returnCode
         *            Returncode
         * @return Builder für zusätzliche Parameter
         */
        public Builder setReturnCode(int returnCode) {
            this.returnCode = returnCode;
            return this;
        }

        /**
         * Ermöglicht das Setzen einer Id.
         *
         * @param uid
         *            Eindeutige Id
         * @return Builder für zusätzliche Parameter
         */
        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        /**
         * Ermöglicht das Setzen der Hardware-Version.
         *
         * @param hwVersion
         *            Hardware-Version
         * @return Builder für zusätzliche Parameter
         */
        public Builder setHwVersion(int hwVersion) {
            this.hwVersion = hwVersion;
            return this;
        }


        /**
         * Ermöglicht das Setzen der Software-Haupt-Version.
         *
         * @param swVersionMajor
         *            Software-Haupt-Version
         * @return Builder für zusätzliche Parameter
         */
        public Builder setSwVersionMajor(int swVersionMajor) {
            this.swVersionMajor = swVersionMajor;
            return this;
        }

        /**
         * Ermöglicht das Setzen der Software-Neben-Version.
         *
         * @param swVersionMinor
         *            Software-Neben-Version
         * @return Builder für zusätzliche Parameter
         */
        public Builder setSwVersionMinor(int swVersionMinor) {
            this.swVersionMinor = swVersionMinor;
            return this;
        }

        /**
         * Ermöglicht das Setzen der Protokollversion.
         * @param protocolVersion Protkollversion
         * @return  Builder für zusätzliche Parameter
         */
        public Builder setProtocolVersion(int protocolVersion) {
            this.protocolVersion = protocolVersion;
            return this;
        }

        /**
         * Ermöglicht das Setzen des BluetoothLE-Status.
         * @param btLeStatus Zu setzender BluetoothLE-Status
         * @return Gibt das Builder-Objekt zurück (<code>this</code>)
         */
        public Builder setBtLeStatus(int btLeStatus) {
            this.btLeStatus = btLeStatus;
            return this;
        }

        /**
         * Ermöglicht das Setzen des iBeacon-Major.
         * @param iBeaconMajor Zu setzendes iBeacon-Major
         * @return Gibt das Builder-Objekt zurück (<code>this</code>)
         */
        public Builder setIBeaconMajor(int iBeaconMajor) {
            this.iBeaconMajor = iBeaconMajor;
            return this;
        }

        /**
         * Ermöglicht das Setzen des iBeacon-Minor.
         * @param iBeaconMinor Zu setzendes iBeacon-Minor
         * @return Gibt das Builder-Objekt zurück (<code>this</code>)
         */
        public Builder setIBeaconMinor(int iBeaconMinor) {
            this.iBeaconMinor = iBeaconMinor;
            return this;
        }

        /**
         * Ermöglicht das Setzen des BluetoothLE-Namens <i>(Nutzdaten)</i>.
         * @param btLeName Zu setzender BluetoothLE-Name
         * @return Gibt das Builder-Objekt zurück (<code>this</code>)
         */
        public Builder setBtLeName(String btLeName) {
            this.btLeName = btLeName;
            return this;
        }

        /**
         * Erzeugt ein <code>DeviceInfoMessage</code>-Objekt mit allen bisher gesetzten Parametern.
         * @return Device-Info-Nachricht
         */
        public DeviceInfoMessage build() {
            // All fields except sensorState and returnCode are required, so a real value of -1
            // cannot be sent for any of the checked ints.
            if (uid == null || hwVersion == -1 || swVersionMajor == -1 || swVersionMinor == -1
                    || protocolVersion == -1 || btLeStatus == -1 || iBeaconMajor == -1
                    || iBeaconMinor == -1 || btLeName == null)
                throw new IllegalArgumentException(String.format("One or more illegal argument for the connect message! "
                                + "UniqueId %s, HardwareVersion %s, Software major version %s, Software minor version %s, Protocol version %s, "
                                + "BluetoothLe status %s, iBeacon major %s, iBeacon minor %s, BluetoothLe name %s",
                                uid != null ? "valid" : "invalid", hwVersion != -1 ? "valid" : "invalid",
                                swVersionMajor != -1 ? "valid" : "invalid", swVersionMinor != -1 ? "valid" : "invalid",
                                protocolVersion != -1 ? "valid" : "invalid", btLeStatus != -1 ? "valid" : "invalid",
                                iBeaconMajor != -1 ? "valid" : "invalid", iBeaconMinor != -1 ? "valid" : "invalid",
                                btLeName == null ? "invalid" : "valid"));
            // The message keeps this builder rather than a copy, so later setter calls on the same
            // builder change it.
            return new DeviceInfoMessage(this);
        }

        /**
         * This is the only constructor. A null bundle gives an empty builder that build() rejects,
         * and absent keys keep their defaults.
         */
        public Builder(Bundle data) {
            if (data != null) {
                if (data.containsKey("sensorState"))
                    setSensorState(data.getInt("sensorState"));
                if (data.containsKey("returnCode"))
                    setReturnCode(data.getInt("returnCode"));
                if (data.containsKey("uid"))
                    setUid(data.getString("uid"));
                if (data.containsKey("hwVersion"))
                    setHwVersion(data.getInt("hwVersion"));
                if (data.containsKey("swVersionMajor"))
                    setSwVersionMajor(data.getInt("swVersionMajor"));
                if (data.containsKey("swVersionMinor"))
                    setSwVersionMinor(data.getInt("swVersionMinor"));
                if (data.containsKey("protocolVersion"))
                    setProtocolVersion(data.getInt("protocolVersion"));
                if (data.containsKey("btLeStatus"))
                    setBtLeStatus(data.getInt("btLeStatus"));
                if (data.containsKey("iBeaconMajor"))
                    setIBeaconMajor(data.getInt("iBeaconMajor"));
                if (data.containsKey("iBeaconMinor"))
                    setIBeaconMinor(data.getInt("iBeaconMinor"));
                if (data.containsKey("btLeName"))
                    setBtLeName(data.getString("btLeName"));
            }
        }
    }

    private DeviceInfoMessage(Builder builder) {
        params = builder;
    }

    /**
     * The fixed part covers sensorState, returnCode, five version and status bytes and two 2-byte
     * iBeacon values, which make 11 bytes and leave 6 for the uid. A 25-character name counts as
     * 19, giving 36 in total. Characters are counted here, so the total matches the written bytes
     * only for an encoding with one byte per character.
     */
    @Override
    public int size() {
        // 17 Byte feste Felder + BluetoothLE-Name (höchstens 19 Byte)
        return Math.min(getBtLeName().length(), 19) + 17;
    }

    /**
     * Write order defines the wire layout and must match size(). A null buffer gets nothing
     * written.
     */
    @Override
    public void writeTo(ByteBuffer buffer) throws UnsupportedEncodingException {
        if (buffer != null) {
            // Byte casts keep only the low eight bits, so 300 is sent as 44 and -1 as 0xFF.
            buffer.put((byte) getSensorState());
            buffer.put((byte) getReturnCode());
            // The uid is sent as raw bytes decoded from hex text, not as characters. size()
            // expects 6 bytes here.
            buffer.put(ByteUtils.hexToBytes(getUid()));
            buffer.put((byte) getHwVersion());
            buffer.put((byte) getSwVersionMajor());
            buffer.put((byte) getSwVersionMinor());
            buffer.put((byte) getProtocolVersion());
            buffer.put((byte) getBtLeStatus());
            // Each iBeacon value must come out as 2 bytes to match size().
            buffer.put(ByteUtils.shortToBytes(getIBeaconMajor()));
            buffer.put(ByteUtils.shortToBytes(getIBeaconMinor()));
            // Cuts the name to 19 characters, the same limit size() uses.
            buffer.put(getBtLeName().substring(0, Math.min(getBtLeName().length(), 19)).getBytes(ProtocolMessage.encoding));
        }
    }

    /**
     * @return the sensorState
     */
    public int getSensorState() {
        return params.sensorState;
    }

    /**
     * @return the returnCode
     */
    public int getReturnCode() {
        return params.returnCode;
    }

    /**
     * @return the uid
     */
    public String getUid() {
        return params.uid;
    }

    /**
     * @return the hwVersion
     */
    public int getHwVersion() {
        return params.hwVersion;
    }

    /**
     * @return the swVersionMajor
     */
    public int getSwVersionMajor() {
        return params.swVersionMajor;
    }

    /**
     * @return the swVersionMinor
     */
    public int getSwVersionMinor() {
        return params.swVersionMinor;
    }

    /**
     * @return the protocolVersion
     */
    public int getProtocolVersion() {
        return params.protocolVersion;
    }

    /**
     * @return the btLeStatus
     */
    public int getBtLeStatus() {
        return params.btLeStatus;
    }

    /**
     * @return the iBeaconMajor
     */
    public int getIBeaconMajor() {
        return params.iBeaconMajor;
    }

    /**
     * @return the iBeaconMinor
     */
    public int getIBeaconMinor() {
        return params.iBeaconMinor;
    }

    /**
     * @return the btLeName
     */
    public String getBtLeName() {
        return params.btLeName;
    }

    /**
     * All eleven fields take part, and primitives are compared after boxing.
     */
    @Override
    public boolean equals(Object object) {
        return object != null
                && object instanceof DeviceInfoMessage
                && ObjectUtils.equalsSafe(getHwVersion(),
                        ((DeviceInfoMessage) object).getHwVersion())
                && ObjectUtils.equalsSafe(getProtocolVersion(),
                        ((DeviceInfoMessage) object).getProtocolVersion())
                && ObjectUtils.equalsSafe(getReturnCode(),
                        ((DeviceInfoMessage) object).getReturnCode())
                && ObjectUtils.equalsSafe(getSensorState(),
                        ((DeviceInfoMessage) object).getSensorState())
                && ObjectUtils.equalsSafe(getSwVersionMajor(),
                        ((DeviceInfoMessage) object).getSwVersionMajor())
                && ObjectUtils.equalsSafe(getSwVersionMinor(),
                        ((DeviceInfoMessage) object).getSwVersionMinor())
                && ObjectUtils.equalsSafe(getUid(),
                        ((DeviceInfoMessage) object).getUid())
                && ObjectUtils.equalsSafe(getBtLeStatus(),
                        ((DeviceInfoMessage) object).getBtLeStatus())
                && ObjectUtils.equalsSafe(getIBeaconMajor(),
                        ((DeviceInfoMessage) object).getIBeaconMajor())
                && ObjectUtils.equalsSafe(getIBeaconMinor(),
                        ((DeviceInfoMessage) object).getIBeaconMinor())
                && ObjectUtils.equalsSafe(getBtLeName(), ((DeviceInfoMessage) object).getBtLeName());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { getHwVersion(), getProtocolVersion(), getReturnCode(),
                getSensorState(), getSwVersionMajor(), getSwVersionMinor(), getUid(), getBtLeStatus(),
                getIBeaconMajor(), getIBeaconMinor(), getBtLeName() });
    }

}
