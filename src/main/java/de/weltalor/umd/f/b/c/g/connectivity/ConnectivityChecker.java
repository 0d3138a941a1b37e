/*
 * Answers whether the mobile number has changed, using a context.
 */
package de.weltalor.umd.f.b.c.g.connectivity;

import android.content.Context;

public interface ConnectivityChecker {

   boolean hasMobileNumberChanged(Context ctx);
}
