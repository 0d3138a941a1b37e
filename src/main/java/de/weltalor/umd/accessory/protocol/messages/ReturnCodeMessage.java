/*
 * Carries one return code and writes it as a single byte; the code comes either from a plain int
 * or from a bundle entry.
 */
package de.weltalor.umd.accessory.protocol.messages;

import android.os.Bundle;

import de.weltalor.umd.util.ObjectUtils;

import java.nio.ByteBuffer;

/**
 * Nachricht, die als Nutzdaten nur einen Returncode (1 Byte) enthält.
 */
public class ReturnCodeMessage implements OutgoingMessage {

    private final int returnCode;

    public ReturnCodeMessage(int returnCode) {
        this.returnCode = returnCode;
    }

    public ReturnCodeMessage(Bundle data) {
        // A null bundle or a missing returnCode key gives -1, which writeTo sends as 0xFF.
        this((data != null && data.containsKey("returnCode")) ?
                data.getInt("returnCode") : -1);
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        if (buffer != null) {
            // The cast keeps only the low 8 bits, so 300 is written as 44 while getReturnCode
            // still reports 300.
            buffer.put((byte) getReturnCode());
        }
    }

    public int getReturnCode() {
        return returnCode;
    }

    @Override
    public boolean equals(Object object) {
        return object != null
                && object instanceof ReturnCodeMessage
                && ObjectUtils.equalsSafe(((ReturnCodeMessage) object).getReturnCode(), getReturnCode());
    }

    @Override
    public int hashCode() {
        return returnCode;
    }
}
