/*
 * Builds LocationDataVO objects from a Parcel, from the current Cursor row, or from an array of
 * LocationWrapperVO, and writes them back to a Parcel. Cursor binding tries each plain column
 * first, then its "Location_"-prefixed twin, and sets null when neither holds a value.
 * writeToParcel and LocationBuilder(Parcel) share one field order, which is the only thing that
 * ties the written values to their fields.
 */
package de.weltalor.umd.vo;

import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import de.weltalor.umd.data.db.event.LocationDataImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * VO representing one row of the <code>LocationData</code> relation data
 * 
 */
public class LocationDataVO extends LocationDataImpl implements Parcelable {

    /**
     * Rebuilds a location through LocationBuilder(Parcel), which reads the fields back in
     * writeToParcel's order.
     */
    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public LocationDataVO createFromParcel(final Parcel parcel) {
            return new LocationBuilder(parcel).build();
        }

        @Override
        public LocationDataVO[] newArray(int size) {
            return new LocationDataVO[size];
        }
    };

    /**
     * Private, so instances are made only by LocationBuilder.build().
     */
    private LocationDataVO(LocationBuilder builder) {
        super(builder);
    }

    /**
     * Converts each wrapper that holds a Location into a LocationDataVO. Accuracy, longitude,
     * latitude and provider come from the Location, the date comes from the wrapper's timestamp,
     * and the id and address stay unset. Null wrappers and wrappers without a Location are
     * skipped, so [w1, null, w3 with no Location] gives one entry. A null or empty array gives an
     * empty list, never null.
     */
    public static List<LocationDataImpl> fromWrappers(final LocationWrapperVO[] locations) {
        List<LocationDataImpl> result = null;
        if (locations != null && locations.length > 0) {
            result = new ArrayList<LocationDataImpl>(locations.length);
            for (LocationWrapperVO lw : locations) {
                if (lw == null || lw.getLocation() == null) {
                    continue;
                }
                Location l = lw.getLocation();
                LocationBuilder builder = new LocationBuilder();
                builder.setAccuracy(l.getAccuracy());
                // Uses the wrapper's timestamp, not the Location's own fix time; by default that
                // is the moment the wrapper was created.
                builder.setLocationDate(lw.getTimestamp());
                builder.setLongitude(l.getLongitude());
                builder.setLatitude(l.getLatitude());
                builder.setProvider(l.getProvider());
                result.add(builder.build());
            }
        } else {
            result = new ArrayList<LocationDataImpl>(0);
        }
        return result;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // Written in the order id, date, provider, longitude, latitude, accuracy, address, with
        // null numbers written as -1.
        dest.writeInt(getLocationDataId() != null ? getLocationDataId() : -1);
        dest.writeLong(getLocationDate() != null ? getLocationDate() : -1);
        dest.writeString(getProvider());
        // The -1.0f literal is widened to the double -1.0 for a missing coordinate.
        dest.writeDouble(getLongitude() != null ? getLongitude() : -1.0f);
        dest.writeDouble(getLatitude() != null ? getLatitude() : -1.0f);
        dest.writeFloat(getAccuracy() != null ? getAccuracy() : -1.0f);
        dest.writeString(getAddressString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static class LocationBuilder extends LocationDataImpl.LocationDataBuilder {

        public LocationBuilder() {
            super();
        }

        /**
         * Reads in writeToParcel's order. A null parcel leaves every field at the builder's
         * default.
         */
        public LocationBuilder(final Parcel parcel) {
            super();
            if (parcel != null) {
                // A -1 written for a missing id or date is passed on as -1, not null.
                setLocationDataId(parcel.readInt());
                setLocationDate(parcel.readLong());
                setProvider(parcel.readString());
                setLongitude(parcel.readDouble());
                setLatitude(parcel.readDouble());
                setAccuracy(parcel.readFloat());
                setAddressString(parcel.readString());
            }
        }

        /**
         * Reads the cursor's current row without moving it. A null or closed cursor leaves the
         * builder empty.
         */
        public LocationBuilder(final Cursor cursor) {
            if (cursor != null && !cursor.isClosed()) {
                this.bindLocationDataId(cursor);
                this.bindDate(cursor);
                this.bindProvider(cursor);
                this.bindLongitude(cursor);
                this.bindLatitude(cursor);
                this.bindAccuracy(cursor);
                this.bindAddress(cursor);
            }
        }

        @Override
        public LocationDataVO build() {
            return new LocationDataVO(this);
        }

        /**
         * Example: a row whose only id column is Location_LocationDataId = 3 yields id 3. If
         * neither column exists, or both are NULL, the id is null.
         */
        private final void bindLocationDataId(final Cursor cursor) {
            if (cursor.getColumnIndex("LocationDataId") >= 0 && !cursor.isNull(cursor.getColumnIndex("LocationDataId"))) {
                super.setLocationDataId(cursor.getInt(cursor.getColumnIndex("LocationDataId")));
            } else if (cursor.getColumnIndex("Location_LocationDataId") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Location_LocationDataId"))) {
                super.setLocationDataId(cursor.getInt(cursor.getColumnIndex("Location_LocationDataId")));
            } else {
                super.setLocationDataId(null);
            }
        }

        /**
         * The date is read with getLong and stored as is, with no unit conversion.
         */
        private final void bindDate(final Cursor cursor) {
            if (cursor.getColumnIndex("LocationDate") >= 0 && !cursor.isNull(cursor.getColumnIndex("LocationDate"))) {
                super.setLocationDate(cursor.getLong(cursor.getColumnIndex("LocationDate")));
            } else if (cursor.getColumnIndex("Location_LocationDate") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Location_LocationDate"))) {
                super.setLocationDate(cursor.getLong(cursor.getColumnIndex("Location_LocationDate")));
            } else {
                super.setLocationDate(null);
            }
        }

        private final void bindProvider(final Cursor cursor) {
            if (cursor.getColumnIndex("Provider") >= 0 && !cursor.isNull(cursor.getColumnIndex("Provider"))) {
                super.setProvider(cursor.getString(cursor.getColumnIndex("Provider")));
            } else if (cursor.getColumnIndex("Location_Provider") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Location_Provider"))) {
                super.setProvider(cursor.getString(cursor.getColumnIndex("Location_Provider")));
            } else {
                super.setProvider(null);
            }
        }

        private final void bindLongitude(final Cursor cursor) {
            if (cursor.getColumnIndex("Longitude") >= 0 && !cursor.isNull(cursor.getColumnIndex("Longitude"))) {
                super.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
            } else if (cursor.getColumnIndex("Location_Longitude") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Location_Longitude"))) {
                super.setLongitude(cursor.getDouble(cursor.getColumnIndex("Location_Longitude")));
            } else {
                super.setLongitude(null);
            }
        }

        private final void bindLatitude(final Cursor cursor) {
            if (cursor.getColumnIndex("Latitude") >= 0 && !cursor.isNull(cursor.getColumnIndex("Latitude"))) {
                super.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
            } else if (cursor.getColumnIndex("Location_Latitude") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Location_Latitude"))) {
                super.setLatitude(cursor.getDouble(cursor.getColumnIndex("Location_Latitude")));
            } else {
                super.setLatitude(null);
            }
        }

        private final void bindAccuracy(final Cursor cursor) {
            if (cursor.getColumnIndex("Accuracy") >= 0 && !cursor.isNull(cursor.getColumnIndex("Accuracy"))) {
                super.setAccuracy(cursor.getFloat(cursor.getColumnIndex("Accuracy")));
            } else if (cursor.getColumnIndex("Location_Accuracy") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Location_Accuracy"))) {
                super.setAccuracy(cursor.getFloat(cursor.getColumnIndex("Location_Accuracy")));
            } else {
                super.setAccuracy(null);
            }
        }

        /**
         * The address follows the same fallback as the other fields: AddressString, then
         * Location_AddressString, then null.
         */
        private final void bindAddress(final Cursor cursor) {
            if (cursor.getColumnIndex("AddressString") >= 0 && !cursor.isNull(cursor.getColumnIndex("AddressString"))) {
                super.setAddressString(cursor.getString(cursor.getColumnIndex("AddressString")));
            } else if (cursor.getColumnIndex("Location_AddressString") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Location_AddressString"))) {
                super.setAddressString(cursor.getString(cursor.getColumnIndex("Location_AddressString")));
            } else {
                super.setAddressString(null);
            }
        }
    }
}
