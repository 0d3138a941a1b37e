/*
 * Holds a network id, a signal strength and a category id, built from a Parcel or from a Cursor
 * row. It writes them back to a Parcel in the order id, strength, category. Cursor binding tries
 * NetworkDataId, NetworkType and NetworkStrength first, then their "Network_"-prefixed twins, and
 * sets null when neither holds a value. This lets the builder read its own columns as well as
 * joined rows such as those EmergencyEventDataVO reads.
 */
package de.weltalor.umd.vo;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.weltalor.umd.data.db.event.SignalInfoImpl;

/**
 * VO representing one row of the <code>NetworkData</code> relation data
 * 
 */
public class NetworkDataVO extends SignalInfoImpl implements Parcelable {

    /**
     * Rebuilds through NetworkBuilder(Parcel), which reads in writeToParcel's order.
     */
    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public NetworkDataVO createFromParcel(final Parcel parcel) {
            return new NetworkBuilder(parcel).build();
        }

        @Override
        public NetworkDataVO[] newArray(int size) {
            return new NetworkDataVO[size];
        }
    };

    /**
     * Private, so instances come only from NetworkBuilder.build().
     */
    private NetworkDataVO(NetworkBuilder builder) {
        super(builder);
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // A null id or strength is written as -1, while the category is written as is.
        dest.writeInt(getNetworkId() != null ? getNetworkId() : -1);
        dest.writeDouble(getSignalStrength() != null ? getSignalStrength() : -1);
        dest.writeInt(getCategoryId());
    }

    public static class NetworkBuilder extends SignalInfoBuilder {

        /**
         * Reads id, strength and category in writeToParcel's order. A null parcel leaves the
         * builder at its defaults.
         */
        public NetworkBuilder(final Parcel parcel) {
            super();
            if (parcel != null) {
                setNetworkId(parcel.readInt());
                setSignalStrength(parcel.readDouble());
                setCategoryId(parcel.readInt());
            }
        }

        public NetworkBuilder(final Cursor cursor) {
            this(cursor, false);
        }

        /**
         * With readFirst, the cursor is advanced first, and when no row is left the builder
         * returns with nothing bound. Without readFirst, the current row is read.
         */
        public NetworkBuilder(final Cursor cursor, boolean readFirst) {
            super();
            if (cursor != null && !cursor.isClosed()) {

                if (readFirst && !cursor.moveToNext()) {
                    return;
                }

                this.bindNetworkDataId(cursor);
                this.bindNetworkType(cursor);
                this.bindNetworkStrength(cursor);
            }
        }

        @Override
        public NetworkDataVO build() {
            return new NetworkDataVO(this);
        }

        /**
         * Example: a joined row with only Network_NetworkDataId = 4 yields id 4. If neither column
         * is present, or both are NULL, the id is null.
         */
        private final void bindNetworkDataId(final Cursor cursor) {
            if (cursor.getColumnIndex("NetworkDataId") >= 0 && !cursor.isNull(cursor.getColumnIndex("NetworkDataId"))) {
                super.setNetworkId(cursor.getInt(cursor.getColumnIndex("NetworkDataId")));
            } else if (cursor.getColumnIndex("Network_NetworkDataId") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Network_NetworkDataId"))) {
                super.setNetworkId(cursor.getInt(cursor.getColumnIndex("Network_NetworkDataId")));
            } else {
                super.setNetworkId(null);
            }
        }

        private final void bindNetworkType(final Cursor cursor) {
            if (cursor.getColumnIndex("NetworkType") >= 0 && !cursor.isNull(cursor.getColumnIndex("NetworkType"))) {
                // The NetworkType column fills the category id.
                super.setCategoryId(cursor.getInt(cursor.getColumnIndex("NetworkType")));
            } else if (cursor.getColumnIndex("Network_NetworkType") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Network_NetworkType"))) {
                super.setCategoryId(cursor.getInt(cursor.getColumnIndex("Network_NetworkType")));
            } else {
                super.setCategoryId(null);
            }
        }

        private final void bindNetworkStrength(final Cursor cursor) {
            if (cursor.getColumnIndex("NetworkStrength") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("NetworkStrength"))) {
                // NetworkStrength is read as a double into the signal strength.
                super.setSignalStrength(cursor.getDouble(cursor.getColumnIndex("NetworkStrength")));
            } else if (cursor.getColumnIndex("Network_NetworkStrength") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Network_NetworkStrength"))) {
                super.setSignalStrength(cursor.getDouble(cursor.getColumnIndex("Network_NetworkStrength")));
            } else {
                super.setSignalStrength(null);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
