/*
 * Thin wrapper over android.util.Log in which only the error methods write anything, and every
 * other level returns -1 without logging. From the error methods, callers get the return value of
 * Log.e, or -1 when nothing was written.
 */
package de.weltalor.umd.util;

import android.util.Log;

public class Logger {
    public static final int errorWithThrowable(final String tag,
                                               final String message, final Throwable error) {
        // A null message is not logged and yields -1, so the throwable alone is never written.
        return message != null ? Log.e(tag, message, error) : -1;
    }

    public static final int error(final String tag, final String message) {
        return message != null ? Log.e(tag, message) : -1;
    }

    // logging below error level is disabled
    public static final int verbose(final String tag, final String message) {
        return -1;
    }

    public static final int debugWithThrowable(final String tag,
                                               final String message, final Throwable error) {
        return -1;
    }

    public static final int debug(final String tag, final String message) {
        return -1;
    }

    public static final int warnWithThrowable(final String tag,
                                               final String message, final Throwable error) {
        return -1;
    }

    public static final int warn(final String tag, final String message) {
        return -1;
    }

    public static final int info(final String tag, final String message) {
        return -1;
    }
}
