package de.weltalor.umd.util;

/**
 * How an emergency event was started: not at all, by the user or by the sensor.
 * The value is stored in the database (EventActivationID) and passed as int extra ("Activation").
 */
public enum EventActivation {
    NONE(0),
    MANUAL(1),
    AUTOMATIC(2);

    private final int mValue;

    EventActivation(int value) {
        this.mValue = value;
    }

    /**
     * @param value the integer value
     * @return the matching constant, NONE if the value is not recognized
     */
    public static EventActivation fromValue(int value) {
        for (EventActivation activation : values()) {
            if (activation.mValue == value) {
                return activation;
            }
        }
        return NONE;
    }

    public static EventActivation fromId(int id) {
        return fromValue(id);
    }

    public int getValue() {
        return mValue;
    }

    public int getId() {
        return mValue;
    }

    /**
     * The integer value, as put into intent extras.
     */
    public int valueOf() {
        return mValue;
    }
}
