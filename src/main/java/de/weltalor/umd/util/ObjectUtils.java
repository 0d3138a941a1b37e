/*
 * Null-tolerant equality helpers: two nulls are equal and one null is unequal to anything.
 * listsEqual compares two lists position by position using the same rule.
 */
package de.weltalor.umd.util;

import java.util.List;

public class ObjectUtils {
    public static final boolean equalsSafe(final Object a, final Object b) {
        boolean result = false;
        if (a != null && b != null) {
            result = a.equals(b);
        } else if (a == null && b == null) {
            result = true;
        }
        return result;
    }

    /**
     * A null value or a null or empty array returns false. The loop stops at the first match, and
     * null elements simply compare unequal.
     */
    public static final boolean containsValue(Object value, Object[] array) {
        boolean result = false;
        if (value != null && array != null && array.length > 0) {
            for (int i = 0; i < array.length && !result; i++) {
                result = value.equals(array[i]);
            }
        }
        return result;
    }

    public static final boolean listsEqual(List a, List b) {
        boolean equal = false;
        if (a == null || b == null || a.size() != b.size()) {
            // lists not equal, unless
            if (a == null && b == null) {
                // we are both null, which is fine
                equal = true;
            }
        } else {
            // equal initially ;)
            equal = true;
            for (int i = 0, n = a.size(); i < n && equal; i++) {
                final Object o1  = a.get(i);
                final Object o2 = b.get(i);
                // Once equal turns false, the loop condition ends the scan early.
                equal &= equalsSafe(o1, o2);
            }
        }
        return equal;
    }
}
