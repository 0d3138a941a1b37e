/*
 * Pairs an Android Location with a millisecond timestamp and carries both through a Parcel,
 * timestamp first. equals requires the same timestamp and equal locations, and hashCode mixes the
 * same two values.
 */
package de.weltalor.umd.vo;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import de.weltalor.umd.activity.helper.DateFormats;

import java.util.Date;

public class LocationWrapperVO implements Parcelable {

    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public LocationWrapperVO createFromParcel(Parcel in) {
            return new LocationWrapperVO(in);
        }

        @Override
        public LocationWrapperVO[] newArray(int size) {
            return new LocationWrapperVO[size];
        }
    };

    private final Location location;
    private final long timestamp;

    public LocationWrapperVO(final Location location) {
        // Takes the current System.currentTimeMillis as the timestamp.
        this(location, System.currentTimeMillis());
    }

    /**
     * Reads the timestamp, then the location, matching writeToParcel. A null parcel gives
     * timestamp -1 and no location.
     */
    public LocationWrapperVO(final Parcel in) {
        super();
        if (in != null) {
            this.timestamp = in.readLong();
            this.location = in.readParcelable(Location.class.getClassLoader());
        } else {
            this.timestamp = -1;
            this.location = null;
        }
    }

    public LocationWrapperVO(final Location location, final long timestamp) {
        super();
        this.location = location;
        this.timestamp = timestamp;
    }

    /**
     * @return the location
     */
    public Location getLocation() {
        return location;
    }

    /**
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeParcelable(location, flags);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if ((o != null) && (o instanceof LocationWrapperVO)) {
            LocationWrapperVO lw = (LocationWrapperVO) o;
            result = (timestamp == lw.getTimestamp());
            result &= (location == null) ? (lw.getLocation() == null) : location.equals(lw.getLocation());
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = 0x00000049;

        long longValue = this.getTimestamp();
        // The compound assignment narrows the long to int. Example: timestamp 0 gives 0 ^ 31 ^ 7 =
        // 24, and 0x49 | 24 = 89.
        result |= longValue ^ 0x1fL ^ 7L;

        if (this.location != null) {
            // An int shift uses only the low five bits of its distance, so >>> 32 shifts by 0 and
            // ORs in the whole location hash.
            result |= this.location.hashCode() >>> 32;
        }
        return result;
    }

    @Override
    public String toString() {
        Date date = new Date(getTimestamp());
        // Prints the formatted date and time, and "<null>" when there is no location.
        return String.format("date time=%s %s" + " | location = %s", DateFormats.formatDate(date),
                DateFormats.formatTime(date), getLocation() != null ? getLocation().toString() : "<null>");
    }
}
