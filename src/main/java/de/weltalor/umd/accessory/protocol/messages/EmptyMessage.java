package de.weltalor.umd.accessory.protocol.messages;

import java.nio.ByteBuffer;

/**
 * Die Nachricht ist leer und enthält daher keine Nutzdaten.
 */
public class EmptyMessage implements OutgoingMessage {

    @Override
    public int size() {
        // Must stay 0 while writeTo() writes nothing, so the two stay in step.
        return 0;
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        // NOP
    }
}
