/*
 * Carries one state value and writes it as a single byte; equality and hashing use the state int
 * alone.
 */
package de.weltalor.umd.accessory.protocol.messages;

import android.os.Bundle;

import de.weltalor.umd.util.ObjectUtils;

import java.nio.ByteBuffer;

/**
 * Nachricht, die als Nutzdaten nur einen Status (1 Byte) enthält.
 */
public class StateMessage implements OutgoingMessage {

    private final int state;

    public StateMessage(int state) {
        this.state = state;
    }

    public StateMessage(Bundle data) {
        // A null bundle or a missing state key yields -1, sent as 0xFF.
        this((data != null && data.containsKey("state")) ?
                data.getInt("state") : -1);
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        if (buffer != null) {
            // Only the low 8 bits are written, so a state of 257 goes out as 1, yet getState and
            // equals still see 257.
            buffer.put((byte) getState());
        }
    }

    public int getState() {
        return state;
    }

    @Override
    public boolean equals(Object object) {
        return object != null
                && object instanceof StateMessage
                && ObjectUtils.equalsSafe(((StateMessage) object).getState(), getState());
    }

    @Override
    public int hashCode() {
        return state;
    }
}
