package de.weltalor.umd.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Class of the network the phone currently uses (WLAN, 2G, 3G, 4G), sent with emergency and
 * position messages and stored with the signal information.
 */
public enum NetworkCategory {
    UNKNOWN(-1),
    WIFI(10),
    MOBILE_2G(20),
    MOBILE_3G(30),
    MOBILE_4G(40);

    private final int mId;

    NetworkCategory(int id) {
        this.mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * @return the constant with the given id, UNKNOWN if the id is null or not recognized
     */
    public static NetworkCategory fromId(Integer id) {
        if (id != null) {
            for (NetworkCategory category : values()) {
                if (category.mId == id) {
                    return category;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * Determines the category of the active network: WLAN, else the class of the mobile network
     * type; UNKNOWN when nothing can be read.
     */
    @SuppressWarnings("deprecation")
    public static NetworkCategory fromContext(Context context) {
        if (context == null) {
            return UNKNOWN;
        }
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                return WIFI;
            }
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return UNKNOWN;
            }
            switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return MOBILE_2G;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return MOBILE_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return MOBILE_4G;
                default:
                    return UNKNOWN;
            }
        } catch (Exception e) {
            Logger.error("NetworkCategory", e.getMessage());
            return UNKNOWN;
        }
    }
}
