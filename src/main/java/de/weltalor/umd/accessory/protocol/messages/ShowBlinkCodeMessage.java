/*
 * Encodes a show-blink-code publish: the SHOW_BLINK_CODE type byte followed by one byte holding
 * the sequence code. Bundle input is mapped through BlinkCode.fromCode, and equality is inherited
 * from PublishMessage, so it compares only the publish type.
 */
package de.weltalor.umd.accessory.protocol.messages;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ShowBlinkCodeMessage extends PublishMessage {

    public static enum BlinkCode {
        ILLEGAL(-1), SEQUENCE_0(0), SEQUENCE_1(1), SEQUENCE_2(2);

        private final int mCode;

        private BlinkCode(int code) {
            mCode = code;
        }

        public static BlinkCode fromCode(int code) {
            // Any code other than 0, 1 or 2 falls back to ILLEGAL, so 5 maps to ILLEGAL.
            BlinkCode retValue = ILLEGAL;
            if (code == SEQUENCE_0.mCode) {
                retValue = SEQUENCE_0;
            } else if (code == SEQUENCE_1.mCode) {
                retValue = SEQUENCE_1;
            } else if (code == SEQUENCE_2.mCode) {
                retValue = SEQUENCE_2;
            }
            return retValue;
        }

        public int getCode() {
            return mCode;
        }
    };

    private final BlinkCode blinkCode;

    public ShowBlinkCodeMessage(Bundle data) {
        // A null bundle or a missing blinkCode key also gives ILLEGAL, whose code -1 is written as
        // 0xFF.
        this((data != null && data.containsKey("blinkCode")) ? BlinkCode.fromCode(data
                .getInt("blinkCode")) : BlinkCode.ILLEGAL);
    }

    public ShowBlinkCodeMessage(BlinkCode blinkCode) {
        super(PublishType.SHOW_BLINK_CODE);
        this.blinkCode = blinkCode;
    }

    @Override
    public int size() {
        int size = super.size();
        // Only a null code, possible through the enum constructor, leaves the size at 1.
        if (blinkCode != null) {
            size += 1;
        }
        return size;
    }

    @Override
    public void writeTo(ByteBuffer buffer) throws UnsupportedEncodingException {
        super.writeTo(buffer);
        if (buffer != null && blinkCode != null) {
            buffer.put((byte) blinkCode.getCode());
        }
    }

}
