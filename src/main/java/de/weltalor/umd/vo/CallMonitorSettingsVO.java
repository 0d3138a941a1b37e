package de.weltalor.umd.vo;

import android.os.Parcel;
import android.os.Parcelable;

import de.weltalor.umd.util.EventActivation;

/**
 * All getters read through the Builder the object was built from.
 */
public class CallMonitorSettingsVO implements Parcelable {
    /*
    Creator<Parcelable> implementation for this object
    */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public CallMonitorSettingsVO createFromParcel(Parcel in) {
            // Reading order must match writeToParcel: priority, call context name, then event
            // activation value.
            return new Builder(in).build();
        }

        public CallMonitorSettingsVO[] newArray(int size) {
            return new CallMonitorSettingsVO[size];
        }
    };

    /**
     * something like an unmarshalled parcelable representation
     * of this.
     */
    private final Builder settings;

    /**
     * Possible types for this enum.
     */
    public static enum CallContext {
        ALERTCALL, TESTCALL;
    }

    /**
     * The static CallMonitorSettingsVO builder class.
     */
    public static class Builder {
        private CallContext callContext;
        private EventActivation eventActivation;

        /**
         * Stays 0 for builders made from a call context and activation. Only the parcel
         * constructor sets it.
         */
        private int priority = 0;

        /**
         * @param callContext the call context
         * @param eventActivation the event activation state
         */
        public Builder(final CallContext callContext, final EventActivation eventActivation) {
            this.callContext = callContext;
            this.eventActivation = eventActivation;
        }

        /**
         * Tries to create a new CallMonitorSettingsVO from the provided builder.
         *
         * @return the new CallMonitorSettingsVO object
         * @throws IllegalArgumentException is thrown if the call context is not set
         */
        public CallMonitorSettingsVO build() {
            // The underlying call context is the only essential member of this class
            if (callContext != null) {
                // Only a null callContext is rejected; eventActivation may be null here.
                return new CallMonitorSettingsVO(this);
            } else {
                throw new IllegalArgumentException("Illegal call context: <null>");
            }
        }

        /**
         * @param parcel the parcel to read priority, call context and event activation from
         */
        public Builder(final Parcel parcel) {
            // A null parcel leaves callContext null, so build then throws
            // IllegalArgumentException.
            if (parcel != null) {
                priority = parcel.readInt();
                // valueOf throws IllegalArgumentException for a name that is not a CallContext
                // constant, and NullPointerException for a null string.
                callContext = CallContext.valueOf(parcel.readString());
                eventActivation = EventActivation.fromValue(parcel.readInt());
            }
        }
    }

    /**
     * Method to retrieve the call context
     *
     * @return the call context
     */
    public CallContext getCallContext() {
        return settings.callContext;
    }

    /**
     * Method to retrieve the event activation state
     *
     * @return the event activation state
     */
    public EventActivation getEventActivation() {
        return settings.eventActivation;
    }

    /**
     * Returns the call monitor settings priority
     *
     * @return the priority
     */
    public int getPriority() {
        return settings.priority;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeInt(settings.priority);
        // Written as the constant name for valueOf to restore. Renaming a constant breaks reading
        // parcels written under the old name.
        parcel.writeString(settings.callContext.toString());
        // eventActivation must be non-null when parcelling.
        parcel.writeInt(settings.eventActivation.getValue());
    }

    /**
     * @param settings the builder holding the settings
     */
    private CallMonitorSettingsVO(final Builder settings) {
        this.settings = settings;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
