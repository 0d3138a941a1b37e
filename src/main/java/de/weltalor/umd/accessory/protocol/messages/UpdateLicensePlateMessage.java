/*
 * Encodes a license-plate update publish: the UPDATE_LICENSE_PLATE type byte followed by a major
 * and a minor value, each taken from the string HashUtils.md5 returns for the plate. The size is
 * fixed at 5 because the null and failure paths write two 2-byte placeholders instead.
 */
package de.weltalor.umd.accessory.protocol.messages;

import de.weltalor.umd.util.ByteUtils;
import de.weltalor.umd.util.HashUtils;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.util.ObjectUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class UpdateLicensePlateMessage extends PublishMessage {

    /**
     * Placeholder bytes 0xFF 0xFF, sent for both major and minor when there is no plate or
     * encoding fails.
     */
    private static final byte[] ERROR_MAJOR = new byte[] { (byte) 0xff, (byte) 0xff };
    private static final byte[] ERROR_MINOR = new byte[] { (byte) 0xff, (byte) 0xff };

    private final String licensePlate;

    public UpdateLicensePlateMessage(String licensePlate) {
        super(PublishType.UPDATE_LICENSE_PLATE);
        this.licensePlate = licensePlate;
    }

    @Override
    public int size() {
        return super.size() + 2 /* major */+ 2 /* minor */;
    }

    @Override
    public void writeTo(ByteBuffer buffer) throws UnsupportedEncodingException {
        super.writeTo(buffer);
        if (buffer != null) {
            if (licensePlate != null) {
                try {
                    String md5 = HashUtils.md5(licensePlate);
                    // The last 4 hex characters give the minor and the 4 before them the major;
                    // for a 32-character string these are indices 28 to 32 and 24 to 28.
                    int minorStart = md5.length() - 4;
                    int minorStop = md5.length();
                    byte[] minor = ByteUtils.hexToBytes(md5.substring(minorStart, minorStop));
                    int majorStart = minorStart - 4;
                    int majorStop = minorStop - 4;
                    // Major is written before minor although minor is converted first; both
                    // conversions finish before any put, so a conversion error leaves no partial
                    // bytes ahead of the placeholders.
                    buffer.put(ByteUtils.hexToBytes(md5.substring(majorStart, majorStop)));
                    buffer.put(minor);
                } catch (Exception e) {
                    Logger.errorWithThrowable("UpdateLicensePlateMessage", "Error while encoding major and minor values: ", e);
                    buffer.put(ERROR_MAJOR);
                    buffer.put(ERROR_MINOR);
                }
            } else {
                buffer.put(ERROR_MAJOR);
                buffer.put(ERROR_MINOR);
            }
        }
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    @Override
    public boolean equals(Object object) {
        return super.equals(object) &&
                object != null && object instanceof UpdateLicensePlateMessage
                && ObjectUtils.equalsSafe(((UpdateLicensePlateMessage) object).getLicensePlate(), getLicensePlate());
    }

    @Override
    public int hashCode() {
        int hashCode = super.hashCode();
        if (licensePlate != null)
            hashCode |= licensePlate.hashCode();
        return hashCode;
    }

}
