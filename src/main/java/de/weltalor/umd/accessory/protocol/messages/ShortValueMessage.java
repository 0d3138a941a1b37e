/*
 * Holds one 16-bit value, read big-endian from an array's first two bytes (0x01, 0x02 gives 258)
 * and written back as 2 bytes; a shorter array throws BufferUnderflowException.
 */
package de.weltalor.umd.accessory.protocol.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ShortValueMessage implements OutgoingMessage {

    private final short value;

    public ShortValueMessage(byte[] data) {
        this(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getShort());
    }

    public ShortValueMessage(short value) {
        this.value = value;
    }

    @Override
    public int size() {
        return 2;
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        buffer.putShort(value);
    }

    public short getValue() {
        return value;
    }

}
