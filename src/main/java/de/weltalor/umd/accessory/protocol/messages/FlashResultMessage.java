/*
 * Encodes a flash result publish as the FLASH_UMS type byte followed by one result-state byte, 2
 * bytes in total.
 */
package de.weltalor.umd.accessory.protocol.messages;

import android.os.Bundle;

import de.weltalor.umd.util.ObjectUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class FlashResultMessage extends PublishMessage {

    private final byte resultState;

    public FlashResultMessage(byte resultState) {
        super(PublishType.FLASH_UMS);
        this.resultState = resultState;
    }

    public FlashResultMessage(Bundle data) {
        // A null bundle or a missing flashResultState key yields -1, which writeTo sends as 0xFF.
        this((data != null && data.containsKey("flashResultState")) ?
                data.getByte("flashResultState") : (byte) -1);
    }

    @Override
    public int size() {
        return super.size() + 1;
    }

    @Override
    public void writeTo(ByteBuffer buffer) throws UnsupportedEncodingException {
        super.writeTo(buffer);
        if (buffer != null) {
            buffer.put(resultState);
        }
    }

    public byte getResultState() {
        return resultState;
    }

    @Override
    public boolean equals(Object object) {
        boolean equals = super.equals(object);
        // The ternary binds after the whole && chain: only when super.equals holds and the other
        // object is a FlashResultMessage are the result states compared; otherwise the
        // super.equals result is returned as it is.
        return equals &&
                object != null && object instanceof FlashResultMessage
                ? ObjectUtils.equalsSafe(((FlashResultMessage) object).getResultState(), getResultState())
                : equals;
    }

    @Override
    public int hashCode() {
        int hashCode = super.hashCode();
        return resultState ^ 0xd ^ hashCode;
    }
}
