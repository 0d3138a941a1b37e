/*
 * Orders correlation entries newest first by comparing their timestamps. A null entry is treated
 * like one without a timestamp, so both sort after every timestamped entry.
 */
package de.weltalor.umd.util;

import java.util.Comparator;

import de.weltalor.umd.data.db.event.CorrelationEntry;

/**
 * Comparator ordering correlation entries by descending timestamp;
 * entries without a timestamp are sorted last.
 */
public class EntryComparator implements Comparator {

    public int compareEntries(CorrelationEntry e1, CorrelationEntry e2) {
        int comparison = 0;
        if ((e1 == null || e1.getTimestamp() == null) &&
                (e2 == null || e2.getTimestamp() == null)) {
            comparison = 0;
        } else if (e1 == null || e1.getTimestamp() == null) {
            comparison = 1;
        } else if (e2 == null || e2.getTimestamp() == null) {
            comparison = -1;
        } else {
            // The order is reversed: a timestamp of 200 against 100 gives -1, so the later entry
            // comes first.
            comparison = (e1.getTimestamp() > e2.getTimestamp() ? -1
                    : (e1.getTimestamp() < e2.getTimestamp() ? 1 : 0));
        }
        return comparison;
    }

    @Override
    public int compare(Object object1, Object object2) {
        // The casts are unchecked, so arguments that are not CorrelationEntry objects throw
        // ClassCastException.
        return compareEntries((CorrelationEntry) object1, (CorrelationEntry) object2);
    }
}
