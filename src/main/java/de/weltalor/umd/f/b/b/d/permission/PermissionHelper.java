/*
 * Checks whether a permission is granted and whether to show a rationale, and requests several
 * permissions under one request code.
 */
package de.weltalor.umd.f.b.b.d.permission;

import android.app.Activity;
import android.content.Context;

public interface PermissionHelper {

    boolean hasPermission(Context context, String permission);

    boolean shouldShowRationale(Activity activity, String permission);

    void requestPermissions(Activity activity, int reqCode, String... permission);
}
