package de.weltalor.umd.vo;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.weltalor.umd.data.db.event.EventPositionImpl;

/**
 * Object definition for retrieving emergency event / location data
 * correlation query joins
 *
 */
public class EmergencyCorrelationLocationVO extends EventPositionImpl implements Parcelable {
    /*
    Creator<Parcelable> implementation for this object
    */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        // The parcel constructor reads fields in the order writeToParcel writes them.
        public EmergencyCorrelationLocationVO createFromParcel(Parcel in) {
            return new Builder(in).build();
        }

        public EmergencyCorrelationLocationVO[] newArray(int size) {
            return new EmergencyCorrelationLocationVO[size];
        }
    };

    /*
    The static Builder for the EmergencyCorrelationLocationVO object.
    */
    public static class Builder extends EventPositionImpl.EventPositionBuilder {

        /**
         * @param cursor the cursor to read the values from
         */
        public Builder(final Cursor cursor) {
            //
            // initialize this object with the values from the provided cursor
            //
            if (cursor != null && !cursor.isClosed()) {
                // A null or closed cursor sets nothing. Each id is taken from its plain column
                // first, then from the Correlation_ alias used in joins. If neither holds a value,
                // it is set to null.
                setEventIdFromCursor(cursor);
                setLocationDataIdFromCursor(cursor);
                setPositionOrderFromCursor(cursor);
                // Nested location data is built only when the join supplied a non-null
                // Location_LocationDataId. Otherwise setLocationData is not called.
                if (cursor.getColumnIndex("Location_LocationDataId") >= 0
                        && !cursor.isNull(cursor.getColumnIndex("Location_LocationDataId"))) {
                    // Gets the same cursor, positioned on the same row.
                    setLocationData((new LocationDataVO.LocationBuilder(cursor)).build());
                }
            }
        }

        /**
         * @param in the parcel to read the values from
         */
        public Builder(final Parcel in) {
            // A null parcel sets nothing.
            if (in != null) {
                // writeToParcel writes -1 for a null id, so such ids come back as -1, not null.
                setEmergencyEventId(in.readInt());
                setLocationDataId(in.readInt());
                setPositionOrder(in.readInt());
                // The value may be null. Passing LocationDataVO's class loader lets the class be
                // found while unparceling.
                setLocationData((LocationDataVO)
                        in.readParcelable(LocationDataVO.class.getClassLoader()));
            }
        }

        /**
         * Helper method to pre-set the event id from the underlying cursor
         *
         * @param cursor the cursor to read from
         */
        private final void setEventIdFromCursor(Cursor cursor) {
            // getColumnIndex returns -1 for a missing column. The >= 0 check keeps isNull and
            // getInt from being called with it on queries lacking that column.
            if (cursor.getColumnIndex("EmergencyEventId") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("EmergencyEventId"))) {
                super.setEmergencyEventId(cursor.getInt(cursor.getColumnIndex("EmergencyEventId")));
            } // additional catch for like queries (on EmergencyEvent- and LocationTable)
            else if (cursor.getColumnIndex("Correlation_EmergencyEventId") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Correlation_EmergencyEventId"))) {
                super.setEmergencyEventId(cursor.getInt(cursor.getColumnIndex("Correlation_EmergencyEventId")));
            } else {
                super.setEmergencyEventId(null); // set null value on failure
            }
        }

        /**
         * Helper method to pre-set the location data id from the underlying cursor
         *
         * @param cursor the cursor to read from
         */
        private final void setLocationDataIdFromCursor(Cursor cursor) {
            // Same lookup order as for the event id: plain column, then Correlation_ alias, else
            // null.
            if (cursor.getColumnIndex("LocationDataId") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("LocationDataId"))) {
                super.setLocationDataId(cursor.getInt(cursor.getColumnIndex("LocationDataId")));
            } // additional catch for like queries (on EmergencyEvent- and LocationTable)
            else if (cursor.getColumnIndex("Correlation_LocationDataId") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Correlation_LocationDataId"))) {
                super.setLocationDataId(cursor.getInt(cursor.getColumnIndex("Correlation_LocationDataId")));
            } else {
                super.setLocationDataId(null); // set null value on failure
            }
        }

        /**
         * Helper method to pre-set the position order from the underlying cursor
         *
         * @param cursor the cursor to read from
         */
        private final void setPositionOrderFromCursor(Cursor cursor) {
            // Same lookup order as for the event id: plain column, then Correlation_ alias, else
            // null.
            if (cursor.getColumnIndex("PositionOrder") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("PositionOrder"))) {
                super.setPositionOrder(cursor.getInt(cursor.getColumnIndex("PositionOrder")));
            } // additional catch for like queries (on EmergencyEvent- and LocationTable)
            else if (cursor.getColumnIndex("Correlation_PositionOrder") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Correlation_PositionOrder"))) {
                super.setPositionOrder(cursor.getInt(cursor.getColumnIndex("Correlation_PositionOrder")));
            } else {
                super.setPositionOrder(null); // set null value on failure
            }
        }

        /**
         * @return the new EmergencyCorrelationLocationVO object
         */
        @Override
        public EmergencyCorrelationLocationVO build() {
            // Overrides the base build so callers get this subtype.
            return new EmergencyCorrelationLocationVO(this);
        }
    }

    /**
     * @param builder the builder holding the values
     */
    public EmergencyCorrelationLocationVO(EventPositionImpl.EventPositionBuilder builder) {
        // Accepts any EventPositionBuilder, not only this Builder.
        super(builder);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeInt needs a primitive, so each null id is written as -1.
        out.writeInt(this.getEmergencyEventId() != null ? this.getEmergencyEventId() : -1);
        out.writeInt(this.getLocationDataId() != null ? this.getLocationDataId() : -1);
        out.writeInt(this.getPositionOrder() != null ? this.getPositionOrder() : -1);
        // Location data of any type other than LocationDataVO is written as null and does not
        // survive the parcel round trip.
        out.writeParcelable(this.getLocationData() instanceof LocationDataVO ? (LocationDataVO) this.getLocationData() : null, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
