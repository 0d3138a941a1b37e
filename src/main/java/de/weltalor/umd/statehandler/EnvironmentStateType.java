package de.weltalor.umd.statehandler;

/**
 * Enumeration of the environmental states.
 */
public enum EnvironmentStateType {

    /** Generic placeholder value for invalid or not set environmental state. */
    UNKNOWN((short) -1),

    /** Value for state type can be set when the app is fully operational. */
    ACTIVE((short) 0),

    /** Value for status type can be set when the app is operational, but with limited functionality. */
    LIMITED((short) 1),

    /** Value for the status type which reports that a manual registration is necessary for the user. */
    MANUAL((short) 2),

    /** The status value indicating that the app is not operational.*/
    INACTIVE((short) 3),

    /** The status value indicating that the service is deactivated. */
    DEACTIVATED((short) 4),

    /**
     * The status value that indicates that a manual registration is required, since a new update version
     * is present.
     */
    MANUAL_NEW_APP_VERSION((short) 5),

    /**
     * The status value that indicates that the service is deactivated, since a new update version
     * is present.
     */
    DEACTIVATED_NEW_APP_VERSION((short) 6);

    /**
     * Constructor.
     * 
     * @param code The code of the state.
     */
    private EnvironmentStateType(final short code) {
        // Codes run from -1 (UNKNOWN) to 6. They are stored as short.
        mValue = code;
    }

    private final short mValue;

    /**
     * Returns the numerical value for the status type.
     * 
     * @return The numerical value for the status type.
     */
    public short getValue() {
        // The numeric code, as distinct from ordinal(). Example: UNKNOWN has code -1 but ordinal
        // 0.
        return mValue;
    }
}
