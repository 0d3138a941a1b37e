package de.weltalor.umd.accessory.protocol.messages;

import java.nio.ByteBuffer;

/**
 * Hilfsklasse, welche die byte code + die zu versedende Nutzdaten als
 * {@link OutgoingMessage} verpackt und so weiter verarbeitet.
 */
public class NamedPayloadMessage implements OutgoingMessage {

    private final String codeText;
    private final byte[] payload;

    public NamedPayloadMessage(String codeText, byte[] payload) {
        this.codeText = codeText;
        this.payload = payload;
    }

    @Override
    public int size() {
        return 2 + (payload != null ? payload.length : 0);
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        // codeText is parsed as a decimal short and sent in 2 bytes. Text that is not a number in
        // -32768..32767 throws NumberFormatException.
        buffer.putShort(Short.valueOf(codeText));
        if (payload != null) {
            buffer.put(payload);
        }
    }

}
