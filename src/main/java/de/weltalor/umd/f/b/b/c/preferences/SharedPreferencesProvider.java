/*
 * Returns the SharedPreferences for a given account sid, resolved through a context.
 */
package de.weltalor.umd.f.b.b.c.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public interface SharedPreferencesProvider {

   SharedPreferences getSharedPreferences(Context cxt, String accountSid);

}
