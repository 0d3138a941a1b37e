/*
 * Base for publish messages: writes the publish type's value as a single byte. Subclasses add to
 * size and call this writeTo before their own fields, so the type byte always leads their payload.
 */
package de.weltalor.umd.accessory.protocol.messages;

import de.weltalor.umd.util.ObjectUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class PublishMessage implements OutgoingMessage {

    private final PublishType publishType;

    public PublishMessage(PublishType publishType) {
        this.publishType = publishType;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public void writeTo(ByteBuffer buffer) throws UnsupportedEncodingException {
        if (buffer != null) {
            buffer.put((byte) publishType.getValue());
        }
    }

    public PublishType getPublishType() {
        return publishType;
    }

    @Override
    public boolean equals(Object object) {
        return object != null
                && object instanceof PublishMessage
                && ObjectUtils.equalsSafe(((PublishMessage) object).getPublishType(), getPublishType());
    }

    @Override
    public int hashCode() {
        // Mixes the type value with 0x35 ^ 7, which is 0x32, so a type value of 1 hashes to 0x33.
        return getPublishType() != null ? getPublishType().getValue() ^ 0x35 ^ 7 : super.hashCode();
    }
}
