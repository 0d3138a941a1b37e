/*
 * Forwards telephony queries to the system TelephonyManager and returns 0 or null when no manager
 * was obtained. At construction it also uses reflection to probe the manager's runtime class for a
 * per-slot getDeviceId(int) method, then compares the IDs of slots 0 and 1.
 */
package de.weltalor.umd.env.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.List;

import de.weltalor.umd.util.Logger;

public class TelephonyControlImpl implements TelephonyControl {

	private TelephonyManager telephonyManager = null;

	public TelephonyControlImpl(Context context) {
		if (context != null && context.getApplicationContext() != null) {
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			isDualSim(telephonyManager);
		}
	}

    private final String getDeviceIdForSlot(final TelephonyManager telephony,
            final int slotId) {
        if (telephony == null) {
            return null;
        }
        try {
            // Looks up the method on the runtime class, so a getDeviceId(int) defined by a
            // device-specific subclass is found too. If there is none, the exception is logged and
            // null is returned.
            Class<?> telephonyClass = Class.forName(telephony.getClass()
                    .getName());
            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;

            Method getFirstMethod = telephonyClass.getMethod("getDeviceId",
                    parameter);

            Object[] arg = new Object[1];
            arg[0] = slotId;
            Object output = getFirstMethod.invoke(telephony, arg);

            return output != null ? output.toString() : null;
        } catch (Exception e) {
            Logger.verbose("TelephonyControlImpl", e.getMessage());
        }
        return null;
    }
    
    private final boolean isDualSim(final TelephonyManager telephony) {
        final String imeiSIM1;
        final String imeiSIM2;
        final boolean isDualSim;

        imeiSIM1 = getDeviceIdForSlot(telephony, 0);
        imeiSIM2 = getDeviceIdForSlot(telephony, 1);

        // Counts as dual-SIM only when both slots give non-empty IDs that differ, so two equal IDs
        // from one slot yield false.
        isDualSim = imeiSIM1 != null && !imeiSIM1.isEmpty()
                && imeiSIM2 != null && !imeiSIM2.isEmpty()
                && !imeiSIM1.equals(imeiSIM2);
        return isDualSim;
    }    

	@Override
	@SuppressLint("NewApi")
	public int getSimState() {
		// Returns 0 when there is no manager, the same value TelephonyManager uses for
		// SIM_STATE_UNKNOWN.
		return telephonyManager != null ? telephonyManager.getSimState() : 0;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public List getAllCellInfo() {
		// Returns null when there is no manager, so callers must handle that case.
		return telephonyManager != null ? telephonyManager.getAllCellInfo() : null;
	}

	@SuppressWarnings("deprecation")
    @Override
	public String getDeviceId() {
		return telephonyManager != null ? telephonyManager.getDeviceId() : null;
	}

	@Override
	public void listen(PhoneStateListener listener, int events) {
		if (telephonyManager != null) {
			telephonyManager.listen(listener, events);
		}
	}

}
