package de.weltalor.umd.accessory.protocol.messages;

import android.os.Bundle;

import de.weltalor.umd.accessory.protocol.ProtocolMessage;
import de.weltalor.umd.util.ObjectUtils;
import de.weltalor.umd.util.UserAccountType;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Diese Klasse kapselt das Schreiben der Nachricht zur Datenmanagementstation in die korrekte
 * Nutzdaten-Repräsentation (bytes).
 */
public class ConnectMessage implements OutgoingMessage {

    // Hilfsattribut für alle Parameter der Verbindungsnachricht (Builder-Pattern).
    private final Builder params;

    /**
     * Definiert die unterstützten Verbindungsarten für die Verbindung mit der Datenmanagementstation.
     */
    public static enum ConnectionMode {
        /**
         * Each mode is written as one byte: NORMAL as 0x01, SETUP as 0x09, and ILLEGAL as 0xFF,
         * since the cast keeps only the low eight bits of -1.
         */
        ILLEGAL((short) -1), NORMAL((short) 1), SETUP((short) 9);

        private final short mValue;

        private ConnectionMode(short value) {
            mValue = value;
        }

        /**
         * Liefert die Verbindungsart für einen gegeben Integer-Wert. Falls der Wert keiner bekannten
         * Verbindungsart zugeordnet werden kann, wird <code>ILLEGAL</code> zurück gegeben.
         * @param value Unterstützter Integer-Wert für die Verbindungsart zur Datenmanagementstation
         * @return Zugeordnete Verbindungsart; ggf. <code>ILLEGAL</code>
         */
        public static ConnectionMode fromValue(int value) {
            // ILLEGAL is the fallback, so -1 and every unknown value map to it alike. The int
            // argument is compared against the widened short value.
            ConnectionMode retValue = ILLEGAL;
            if (value == NORMAL.mValue)
                retValue = NORMAL;
            else if (value == SETUP.mValue)
                retValue = SETUP;
            return retValue;
        }
    }

    /**
     * Definiert die unterstützten Nutzertypen für die Verbindung mit der Datenmanagementstation.
     */
    public static enum MqttUserType {
        /**
         * The token is written as one byte, so ILLEGAL goes out as a space, 0x20.
         */
        ILLEGAL(' '), MAIN_USER('H'), GUEST_USER('G');

        private final char mUserToken;

        private MqttUserType(char token) {
            mUserToken = token;
        }

        /**
         * Liefert den Nutzertyp für einen gegeben Char-Wert. Falls der Wert keinem bekannten
         * Nutzertyp zugeordnet werden kann, wird <code>ILLEGAL</code> zurück gegeben.
         * @param token Unterstützter Char-Wert für den Nutzertyp
         * @return Zugeordneter Nutzertyp; ggf. <code>ILLEGAL</code>
         */
        public static MqttUserType fromToken(char token) {
            MqttUserType retValue = ILLEGAL;
            if (token == MAIN_USER.mUserToken)
                retValue = MAIN_USER;
            else if (token == GUEST_USER.mUserToken)
                retValue = GUEST_USER;
            return retValue;
        }

        public char getToken() {
            return mUserToken;
        };

    }

    /**
     * Dieser Builder ermöglicht das Setzen <i>aller</i> Nachrichten-spezifischer Parameter.
     */
    public static class Builder {

        private ConnectionMode connectionMode;
        private MqttUserType userType;
        private String accountAlias;
        /**
         * -1 marks the company id as not set. build() rejects exactly this value, so -1 can never
         * be sent as a real id.
         */
        private int tgicCompanyId = -1;
        /**
         * Any negative date counts as unset in build().
         */
        private long registrationDate = -1;
        private String phoneId;

        /**
         * Ermöglicht das Setzen der Verbindungsart.
         * @param connectionMode Zu setzende Verbindungsart
         * @return Gibt das Builder-Objekt zurück (<code>this</code>)
         */
        public Builder setConnectionMode(ConnectionMode connectionMode) {
            this.connectionMode = connectionMode;
            return this;
        }

        /**
         * Ermöglicht das Setzen des Nutzertyps.
         * @param userType Zu setzender Nutzertyp
         * @return Gibt das Builder-Objekt zurück (<code>this</code>)
         */
        public Builder setUserType(MqttUserType userType) {
            this.userType = userType;
            return this;
        }

        /**
         * Any other account type, including null, yields ILLEGAL rather than leaving the user type
         * unset, so build() will not reject it.
         */
        public Builder setUserAccountType(UserAccountType userAccountType) {
            if (userAccountType == UserAccountType.MAIN_USER)
                setUserType(MqttUserType.MAIN_USER);
            else if (userAccountType == UserAccountType.GUEST)
                setUserType(MqttUserType.GUEST_USER);
            else
                setUserType(MqttUserType.ILLEGAL);
            return this;
        }

        /**
         * Hilfsmethode für das Setzen der eigenen Konto-Id.
         *
         * @param accountAlias
         *            Eigene Konto-Id
         * @return Gibt das Builder-Objekt zurück (<code>this</code>)
         */
        public Builder setAccountAlias(String accountAlias) {
            this.accountAlias = accountAlias;
            return this;
        }

        public Builder setTgicCompanyId(int companyId) {
            this.tgicCompanyId = companyId;
            return this;
        }

        public Builder setRegistrationDate(long registrationDate) {
            this.registrationDate = registrationDate;
            return this;
        }

        /**
         * Setzt die Id des eigenen Telefons.
         *
         * @param phoneId
         *            Zu setzende Telefon-Id
         * @return Gibt das Builder-Objekt zurück (<code>this</code>)
         */
        public Builder setPhoneId(String phoneId) {
            this.phoneId = phoneId;
            return this;
        }

        /**
         * Erzeugt ein <code>ConnectMessage</code>-Objekt mit allen bisher gesetzten Parametern.
         *
         * @return Connect-Message-Obkjekt
         */
        public ConnectMessage build() {
            // Only null and the sentinels are rejected. ILLEGAL mode or user type values pass,
            // since they are not null.
            if (connectionMode == null || userType == null || accountAlias == null
                    || tgicCompanyId == -1 || registrationDate < 0 || phoneId == null)
                throw new IllegalArgumentException(
                        String.format("One or more illegal argument for the connect message! "
                                + "ConnectionMode %s, UserAccountType %s, ServerAccountId %s, "
                                + "TgicCompanyId %s, RegistrationDate %s, PhoneId %s",
                                connectionMode != null ? "valid" : "invalid", userType != null ? "valid"
                                        : "invalid", accountAlias != null ? "valid" : "invalid",
                                tgicCompanyId != -1 ? "valid" : "invalid", registrationDate > 0 ? "valid" : "invalid",
                                phoneId == null ? "invalid" : "valid"));
            // The message keeps this builder rather than a copy, so later setter calls on the same
            // builder change the built message.
            return new ConnectMessage(this);
        }

        /**
         * Starts empty. Every setter must be called before build() succeeds.
         */
        public Builder() {
            this(null);
        }

        /**
         * Absent keys leave the field at its default, so build() fails for a bundle missing any of
         * the six keys. Unknown mode or user type values become ILLEGAL.
         */
        public Builder(Bundle data) {
            if (data != null) {
                if (data.containsKey("connectionMode"))
                    setConnectionMode(ConnectionMode.fromValue(data.getInt("connectionMode")));
                if (data.containsKey("userType"))
                    setUserType(MqttUserType.fromToken(data.getChar("userType")));
                if (data.containsKey("accountAlias"))
                    setAccountAlias(data.getString("accountAlias"));
                if (data.containsKey("tgicCompanyId"))
                    setTgicCompanyId(data.getInt("tgicCompanyId"));
                if (data.containsKey("registrationDate"))
                    setRegistrationDate(data.getLong("registrationDate"));
                if (data.containsKey("phoneId")) setPhoneId(data.getString("phoneId"));
            }
        }
    }

    private ConnectMessage(Builder builder) {
        params = builder;
    }

    /**
     * 1 + 1 + 8 + 4 + 8 + 16 = 38. writeTo cuts the alias to 8 bytes and the phone id to 16,
     * because padding never shortens a longer string.
     */
    @Override
    public int size() {
        // 1 Byte Verbindungsart + 1 Byte Nutzertyp + 8 Byte String für den Konto-Alias
        // + 1x4 Byte Integer + 1x8 Byte Long Integer + 1x16 Bytes String
        return 38;
    }

    /**
     * Field order and widths define the wire layout and must match size(). putInt and putLong
     * follow the buffer's byte order. A null buffer gets nothing written.
     */
    @Override
    public void writeTo(ByteBuffer buffer) throws UnsupportedEncodingException {
        if (buffer != null) {
            buffer.put((byte) params.connectionMode.mValue);
            writeUserType(buffer);
            // %1$8s pads on the left with spaces, so "A12" becomes five spaces followed by "A12".
            buffer.put(String.format("%1$8s", params.accountAlias).getBytes(
                    ProtocolMessage.encoding), 0, 8);
            buffer.putInt(params.tgicCompanyId);
            buffer.putLong(params.registrationDate);
            buffer.put(String.format("%1$16s", params.phoneId).getBytes(
                    ProtocolMessage.encoding), 0, 16);
        }
    }

    /**
     * A null user type also ends up as the ILLEGAL token, so this never throws on a missing type.
     */
    private void writeUserType(ByteBuffer buffer) {
        if (params.userType == MqttUserType.MAIN_USER)
            buffer.put((byte) params.userType.getToken());
        else if (params.userType == MqttUserType.GUEST_USER)
            buffer.put((byte) params.userType.getToken());
        else
            buffer.put((byte) MqttUserType.ILLEGAL.getToken());
    }

    /**
     * Liefert die Verbindungsart für diese Nachricht.
     *
     * @return Verbindungsart für diese Nachricht
     */
    public ConnectionMode getConnectionMode() {
        return params.connectionMode;
    }

    /**
     * Liefert den Nutzertyp für diese Nachricht.
     *
     * @return Nutzertyp für diese Nachricht
     */
    public MqttUserType getUserType() {
        return params.userType;
    }

    /**
     * Liefert den Konto-Alias für diese Nachricht.
     *
     * @return Konto-Alias für diese Nachricht
     */
    public String getAccountAlias() {
        return params.accountAlias;
    }

    /**
     * Liefert die TGIC Company-Id für diese Nachricht.
     *
     * @return TGIC Company-Id für diese Nachricht
     */
    public int getTgicCompanyId() {
        return params.tgicCompanyId;
    }

    /**
     * Liefert das Registrierungsdatum für diese Nachricht.
     *
     * @return Registrierungsdatum für diese Nachricht
     */
    public long getRegistrationDate() {
        return params.registrationDate;
    }

    /**
     * Liefert die Telefon-Id für diese Nachricht.
     *
     * @return Telefon-Id für diese Nachricht
     */
    public String getPhoneId() {
        return params.phoneId;
    }

    /**
     * All six fields take part, and primitive values are compared after boxing.
     */
    @Override
    public boolean equals(Object object) {
        return object != null
                && object instanceof ConnectMessage
                && ObjectUtils.equalsSafe(getAccountAlias(),
                        ((ConnectMessage) object).getAccountAlias())
                && ObjectUtils.equalsSafe(getConnectionMode(),
                        ((ConnectMessage) object).getConnectionMode())
                && ObjectUtils.equalsSafe(getRegistrationDate(),
                        ((ConnectMessage) object).getRegistrationDate())
                && ObjectUtils.equalsSafe(getTgicCompanyId(),
                        ((ConnectMessage) object).getTgicCompanyId())
                && ObjectUtils.equalsSafe(getUserType(),
                        ((ConnectMessage) object).getUserType())
                && ObjectUtils.equalsSafe(getPhoneId(),
                        ((ConnectMessage) object).getPhoneId());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { getAccountAlias(), getConnectionMode(),
                getRegistrationDate(), getTgicCompanyId(), getUserType(), getPhoneId() });
    }

}
