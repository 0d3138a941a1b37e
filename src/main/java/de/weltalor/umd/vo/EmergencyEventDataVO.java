/*
 * Turns event rows from an Android Cursor, or data from a Parcel, into EmergencyEventDataVO
 * objects through the nested builder, and writes them back to a Parcel. The builder reads each
 * field from a plain column or from its "Event_"-prefixed twin, and sets null when neither holds a
 * value. It also adds network data and one correlation position when those joined columns are
 * present. fromCursor folds rows that share an event id into one object by merging their
 * positions, then sorts the result with EntryComparator. writeToParcel and the Parcel builder
 * constructor must keep the same field order, because the parcel carries no field names.
 */
package de.weltalor.umd.vo;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import de.weltalor.umd.data.db.event.CorrelationEntry;
import de.weltalor.umd.data.db.event.EmergencyEventImpl;
import de.weltalor.umd.data.db.event.LocationData;
import de.weltalor.umd.util.EventActivation;
import de.weltalor.umd.layer.model.database.emergency.EventType;
import de.weltalor.umd.util.EntryComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * VO representing one row of the <code>Event</code> relation data
 * 
 */
public class EmergencyEventDataVO extends EmergencyEventImpl implements Parcelable {

    /**
     * Rebuilds an event by handing the parcel to EmergencyEventBuilder(Parcel), which reads the
     * fields back in the order writeToParcel wrote them.
     */
    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public EmergencyEventDataVO createFromParcel(final Parcel parcel) {
            return new EmergencyEventBuilder(parcel).build();
        }

        @Override
        public EmergencyEventDataVO[] newArray(int size) {
            return new EmergencyEventDataVO[size];
        }
    };

    /**
     * Private, so instances come only from EmergencyEventBuilder.build(), which also passes the
     * new object to the parent's bindEvent.
     */
    private EmergencyEventDataVO(EmergencyEventImpl.EmergencyEventBuilder builder) {
        super(builder);
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // The write order here is the parcel format, and each null number is written as -1 because
        // Parcel.writeInt cannot carry null.
        dest.writeInt(getEmergencyEventId() != null ? getEmergencyEventId() : -1);
        dest.writeInt(getUserAccountId() != null ? getUserAccountId() : -1);
        dest.writeInt(getNetworkDataId() != null ? getNetworkDataId() : -1);
        dest.writeLong(getEventDate() != null ? getEventDate() : -1);
        dest.writeInt(getSequence() != null ? getSequence() : -1);
        dest.writeInt(getSmsCorrelationId() != null ? getSmsCorrelationId() : -1);
        dest.writeInt(getCrashIndex() != null ? getCrashIndex() : -1);
        // Enums travel as their numeric id and are turned back into enums with fromId when read.
        dest.writeInt(getEventActivation() != null ? getEventActivation().getId() : -1);
        dest.writeInt(getEventType() != null ? getEventType().getId() : -1);
        // -1 marks an unknown cancel state, read back as null
        dest.writeByte((byte) (isCancelled() == null ? -1 : isCancelled() == true ? 1 : 0));
        // Signal info that is not a NetworkDataVO is written as a null parcelable, so it does not
        // survive a round trip. The reader casts whatever comes back to NetworkDataVO.
        dest.writeParcelable(getSignalInfo() instanceof NetworkDataVO ? (NetworkDataVO) getSignalInfo() : null, 0);
        // Parcel.writeList writes each element with writeValue, so every position must be a type
        // Parcel can write. The reader loads the elements with the EmergencyCorrelationLocationVO
        // class loader.
        dest.writeList(getPositions());
        dest.writeString(getDescription());
    }

    /**
     * Reads every row from the cursor's current position to its end, builds one object per row,
     * and merges rows that share an event id. For rows (id 5, A), (id 5, B), (id 7, C), the result
     * holds event 5 with positions A and B, and event 7 with C. A null or closed cursor gives an
     * empty list, never null. The method is static synchronized, so concurrent calls wait on the
     * class lock. It does not close the cursor.
     */
    public static final synchronized List<EmergencyEventDataVO> fromCursor(final Cursor cursor) {
        List<EmergencyEventDataVO> result = null;
        if (cursor != null && !cursor.isClosed()) {
            final SparseArray<EmergencyEventDataVO> eventMap = new SparseArray<EmergencyEventDataVO>();
            while (cursor.moveToNext()) {
                // create the object
                EmergencyEventDataVO current = new EmergencyEventBuilder(cursor).build();
                // Unboxing the Integer id throws NullPointerException when a row has neither id
                // column, so each row must carry an event id.
                int key = current.getEmergencyEventId();

                EmergencyEventDataVO existing = eventMap.get(key);
                if (existing == null) {
                    // The first row seen for an id supplies all non-position fields of the merged
                    // event.
                    eventMap.put(current.getEmergencyEventId(), current);
                } else {
                    // Later rows with the same id contribute only their positions, and their other
                    // columns are dropped.
                    existing.addPositions(current.getPositions());
                }
            }

            // create the result list from all events
            result = new ArrayList<EmergencyEventDataVO>(eventMap.size());
            // SparseArray yields values in ascending key order, but the sort below decides the
            // final order.
            for (int i = 0; i < eventMap.size(); i++) {
                result.add(eventMap.valueAt(i));
            }

            // sort the result
            Collections.sort(result, new EntryComparator());
        }
        // result is still null only when the cursor was null or closed.
        return result == null ? new ArrayList<EmergencyEventDataVO>() : result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns null when the event has no location data; otherwise it delegates to
     * LocationData.getLatLng.
     */
    public LatLng getLatLng() {
        LocationData ld = getLocationData();
        return ld != null ? ld.getLatLng() : null;
    }

    /**
     * Fills the inherited EmergencyEventImpl builder from a Parcel, a CorrelationEntry or the
     * current Cursor row, and build() then creates the EmergencyEventDataVO.
     */
    public static class EmergencyEventBuilder extends EmergencyEventImpl.EmergencyEventBuilder {

        public EmergencyEventBuilder() {
            super();
        }

        /**
         * Must read in writeToParcel's order. A null parcel leaves the builder at its defaults.
         */
        public EmergencyEventBuilder(final Parcel parcel) {
            super();
            if (parcel != null) {
                // Numbers that were written as -1 for null come back as -1 here, not as null.
                setEmergencyEventId(parcel.readInt());
                setUserAccountId(parcel.readInt());
                setNetworkDataId(parcel.readInt());

                setEventDate(parcel.readLong());
                setSequence(parcel.readInt());
                setSmsCorrelationId(parcel.readInt());
                setCrashIndex(parcel.readInt());
                setEventActivation(EventActivation.fromId(parcel.readInt()));
                setEventType(EventType.fromId(parcel.readInt()));

                // evaluate the is cancelled value
                byte value = parcel.readByte();
                // A byte of 1 gives true, 0 gives false and -1 gives null; any other byte gives
                // false.
                Boolean cancelValue = value != -1 ? value == 1 ? true : false : null;
                setCancelled(cancelValue);

                // Returns null when the writer stored no NetworkDataVO.
                setSignalInfo((NetworkDataVO) parcel.readParcelable(NetworkDataVO.class.getClassLoader()));

                List<EmergencyCorrelationLocationVO> eclist = new ArrayList<EmergencyCorrelationLocationVO>();
                // Fills the empty list with the positions written by writeList, which may be none.
                parcel.readList(eclist, EmergencyCorrelationLocationVO.class.getClassLoader());
                addPositions(eclist);
                setDescription(parcel.readString());
            }
        }

        public EmergencyEventBuilder(final CorrelationEntry entry) {
            super(entry);
        }

        /**
         * Reads the cursor's current row without moving it, which is what fromCursor needs after
         * its own moveToNext.
         */
        public EmergencyEventBuilder(final Cursor cursor) {
            this(cursor, false);
        }

        /**
         * With readFirst, the cursor is advanced once before binding, so the next row is read
         * rather than the current one.
         */
        public EmergencyEventBuilder(final Cursor cursor, boolean readFirst) {
            super();
            if (cursor != null && !cursor.isClosed()) {

                if (readFirst) {
                    cursor.moveToNext();
                }

                // bind plain columns
                this.bindEmergencyEventId(cursor);
                this.bindUserAccountId(cursor);
                this.bindNetworkDataId(cursor);
                this.bindEventDate(cursor);
                // The EventNumber column fills the sequence field.
                this.bindEventNumber(cursor);
                this.bindSmsCorrelationId(cursor);
                // CrashState fills the crash index.
                this.bindCrashState(cursor);
                this.bindEventActivation(cursor);
                // EventContextID fills the event type.
                this.bindEventContext(cursor);
                this.bindIsCancelled(cursor);
                // VehicleRegistrationMark fills the description.
                this.bindVehicleRegistrationMark(cursor);

                // bind the network data (if available)
                if (cursor.getColumnIndex("Network_NetworkDataId") >= 0
                        && !cursor.isNull(cursor.getColumnIndex("Network_NetworkDataId"))) {
                    // Network data is built from the same row only when a non-null
                    // "Network_NetworkDataId" exists. NetworkBuilder itself looks for a plain
                    // "NetworkDataId" column before the prefixed one.
                    this.setSignalInfo(new NetworkDataVO.NetworkBuilder(cursor).build());
                }

                // bind only if the values are available from the result
                if (cursor.getColumnIndex("Correlation_EmergencyEventId") >= 0
                        && !cursor.isNull(cursor.getColumnIndex("Correlation_EmergencyEventId"))) {
                    // Adds at most one position per row, and fromCursor gathers the rest from
                    // further rows of the same event.
                    this.addPositionArray(new EmergencyCorrelationLocationVO.Builder(cursor).build());
                }
            }
        }

        @Override
        public EmergencyEventDataVO build() {
            // The VO is created from this builder first, then passed to the parent's bindEvent
            // before it is returned.
            EmergencyEventDataVO modifiable = new EmergencyEventDataVO(this);
            bindEvent(modifiable);
            return modifiable;
        }

        /**
         * Example: a joined row with no EmergencyEventId column and Event_EmergencyEventId = 12
         * yields id 12. If both are missing or NULL, the id is null.
         */
        private final void bindEmergencyEventId(final Cursor cursor) {
            if (cursor.getColumnIndex("EmergencyEventId") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("EmergencyEventId"))) {
                super.setEmergencyEventId(cursor.getInt(cursor.getColumnIndex("EmergencyEventId")));
            } else if (cursor.getColumnIndex("Event_EmergencyEventId") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Event_EmergencyEventId"))) {
                super.setEmergencyEventId(cursor.getInt(cursor.getColumnIndex("Event_EmergencyEventId")));
            } else {
                super.setEmergencyEventId(null);
            }
        }

        private final void bindUserAccountId(final Cursor cursor) {
            if (cursor.getColumnIndex("UserAccountId") >= 0 && !cursor.isNull(cursor.getColumnIndex("UserAccountId"))) {
                super.setUserAccountId(cursor.getInt(cursor.getColumnIndex("UserAccountId")));
            } else if (cursor.getColumnIndex("Event_UserAccountId") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Event_UserAccountId"))) {
                super.setUserAccountId(cursor.getInt(cursor.getColumnIndex("Event_UserAccountId")));
            } else {
                super.setUserAccountId(null);
            }
        }

        private final void bindNetworkDataId(final Cursor cursor) {
            if (cursor.getColumnIndex("NetworkDataId") >= 0 && !cursor.isNull(cursor.getColumnIndex("NetworkDataId"))) {
                super.setNetworkDataId(cursor.getInt(cursor.getColumnIndex("NetworkDataId")));
            } else if (cursor.getColumnIndex("Event_NetworkDataId") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Event_NetworkDataId"))) {
                super.setNetworkDataId(cursor.getInt(cursor.getColumnIndex("Event_NetworkDataId")));
            } else {
                super.setNetworkDataId(null);
            }
        }

        private final void bindEventDate(final Cursor cursor) {
            if (cursor.getColumnIndex("EventDate") >= 0 && !cursor.isNull(cursor.getColumnIndex("EventDate"))) {
                super.setEventDate(cursor.getLong(cursor.getColumnIndex("EventDate")));
            } else if (cursor.getColumnIndex("Event_EventDate") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Event_EventDate"))) {
                super.setEventDate(cursor.getLong(cursor.getColumnIndex("Event_EventDate")));
            } else {
                super.setEventDate(null);
            }
        }

        private final void bindEventNumber(final Cursor cursor) {
            if (cursor.getColumnIndex("EventNumber") >= 0 && !cursor.isNull(cursor.getColumnIndex("EventNumber"))) {
                super.setSequence(cursor.getInt(cursor.getColumnIndex("EventNumber")));
            } else if (cursor.getColumnIndex("Event_EventNumber") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Event_EventNumber"))) {
                super.setSequence(cursor.getInt(cursor.getColumnIndex("Event_EventNumber")));
            } else {
                super.setSequence(null);
            }
        }

        private final void bindSmsCorrelationId(final Cursor cursor) {
            if (cursor.getColumnIndex("SMSCorrelationID") >= 0 && !cursor.isNull(cursor.getColumnIndex("SMSCorrelationID"))) {
                super.setSmsCorrelationId(cursor.getInt(cursor.getColumnIndex("SMSCorrelationID")));
            } else if (cursor.getColumnIndex("Event_SMSCorrelationID") >= 0 && !cursor.isNull(cursor.getColumnIndex("Event_SMSCorrelationID"))) {
                super.setSmsCorrelationId(cursor.getInt(cursor.getColumnIndex("Event_SMSCorrelationID")));
            } else {
                super.setSmsCorrelationId(null);
            }
        }

        private final void bindCrashState(final Cursor cursor) {
            if (cursor.getColumnIndex("CrashState") >= 0 && !cursor.isNull(cursor.getColumnIndex("CrashState"))) {
                super.setCrashIndex(cursor.getInt(cursor.getColumnIndex("CrashState")));
            } else if (cursor.getColumnIndex("Event_CrashState") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Event_CrashState"))) {
                super.setCrashIndex(cursor.getInt(cursor.getColumnIndex("Event_CrashState")));
            } else {
                super.setCrashIndex(null);
            }
        }

        private final void bindEventActivation(final Cursor cursor) {
            if (cursor.getColumnIndex("EventActivationID") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("EventActivationID"))) {
                // The stored int is turned into an EventActivation by EventActivation.fromId.
                super.setEventActivation(EventActivation.fromId(cursor.getInt(cursor.getColumnIndex("EventActivationID"))));
            } else if (cursor.getColumnIndex("Event_EventActivationID") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Event_EventActivationID"))) {
                super.setEventActivation(EventActivation.fromId(cursor.getInt(cursor
                        .getColumnIndex("Event_EventActivationID"))));
            } else {
                super.setEventActivation(null);
            }
        }

        private final void bindEventContext(final Cursor cursor) {
            if (cursor.getColumnIndex("EventContextID") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("EventContextID"))) {
                super.setEventType(EventType.fromId(cursor.getInt(cursor.getColumnIndex("EventContextID"))));
            } else if (cursor.getColumnIndex("Event_EventContextID") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Event_EventContextID"))) {
                super.setEventType(EventType.fromId(cursor.getInt(cursor.getColumnIndex("Event_EventContextID"))));
            } else {
                super.setEventType(null);
            }
        }

        private final void bindIsCancelled(final Cursor cursor) {
            if (cursor.getColumnIndex("IsCancelled") >= 0 && !cursor.isNull(cursor.getColumnIndex("IsCancelled"))) {
                // Only the value 1 counts as cancelled; 0, 2 or any other integer gives false.
                super.setCancelled(cursor.getInt(cursor.getColumnIndex("IsCancelled")) == 1 ? true : false);
            } else if (cursor.getColumnIndex("Event_IsCancelled") >= 0
                    && !cursor.isNull(cursor.getColumnIndex("Event_IsCancelled"))) {
                super.setCancelled(cursor.getInt(cursor.getColumnIndex("Event_IsCancelled")) == 1 ? true : false);
            } else {
                super.setCancelled(null);
            }
        }

        private final void bindVehicleRegistrationMark(final Cursor cursor) {
            if (cursor.getColumnIndex("VehicleRegistrationMark") >= 0 && !cursor.isNull(cursor.getColumnIndex("VehicleRegistrationMark"))) {
                super.setDescription(cursor.getString(cursor.getColumnIndex("VehicleRegistrationMark")));
            } else if (cursor.getColumnIndex("Event_VehicleRegistrationMark") >= 0 && !cursor.isNull(cursor.getColumnIndex("Event_VehicleRegistrationMark"))) {
                super.setDescription(cursor.getString(cursor.getColumnIndex("Event_VehicleRegistrationMark")));
            } else {
                super.setDescription(null);
            }
        }
    }
}
