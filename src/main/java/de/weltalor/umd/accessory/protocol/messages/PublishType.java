package de.weltalor.umd.accessory.protocol.messages;

/**
 * Topic of a PUBLISH message, sent as the first body byte. The values are single ASCII
 * characters, so a byte read back through {@code (char) b} finds its constant again.
 */
public enum PublishType {
    CRASH('C'),
    DELETE_GUEST_USER('D'),
    DELETE_ALL_GUEST_USER('A'),
    RESET_UMS('R'),
    FLASH_UMS('F'),
    SHOW_BLINK_CODE('B'),
    UPDATE_LICENSE_PLATE('L');

    private final char value;

    PublishType(char value) {
        this.value = value;
    }

    public char getValue() {
        return value;
    }

    /**
     * @param value the first body byte of a PUBLISH message
     * @return the matching publish type
     * @throws IllegalArgumentException for an unknown type, so the frame counts as damaged
     */
    public static PublishType fromValue(char value) {
        for (PublishType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Illegal publish type received: " + (int) value);
    }
}
