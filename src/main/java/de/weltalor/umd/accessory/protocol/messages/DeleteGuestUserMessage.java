/*
 * Encodes a delete-guest-user publish: the type byte written by PublishMessage, followed by the
 * account id left-padded with spaces to at least 8 characters. The id is trimmed once on
 * construction, and size and writeTo both work from the same padded string.
 */
package de.weltalor.umd.accessory.protocol.messages;

import de.weltalor.umd.accessory.protocol.ProtocolMessage;
import de.weltalor.umd.util.ObjectUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class DeleteGuestUserMessage extends PublishMessage {

    private final String accountId;

    public DeleteGuestUserMessage(String accountId) {
        super(PublishType.DELETE_GUEST_USER);
        this.accountId = accountId.trim();
    }

    /**
     * Pads on the left only and never shortens, so "ab" becomes six spaces plus "ab", while a
     * 10-character id stays 10 characters.
     */
    private final String padAccountId() {
        return String.format("%1$8s", accountId);
    }

    @Override
    public int size() {
        int size = super.size();
        if (accountId != null) {
            // Counts characters of the padded string, so a short id gives 1 + 8 = 9.
            size += padAccountId().length();
        }
        return size;
    }

    @Override
    public void writeTo(ByteBuffer buffer) throws UnsupportedEncodingException {
        super.writeTo(buffer);
        if (buffer != null && accountId != null)
            buffer.put(padAccountId().getBytes(ProtocolMessage.encoding));
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public boolean equals(Object object) {
        return super.equals(object) &&
                object != null && object instanceof DeleteGuestUserMessage
                && ObjectUtils.equalsSafe(((DeleteGuestUserMessage) object).getAccountId(), getAccountId());
    }

    @Override
    public int hashCode() {
        int hashCode = super.hashCode();
        if (accountId != null)
            hashCode |= accountId.hashCode();
        return hashCode;
    }
}
