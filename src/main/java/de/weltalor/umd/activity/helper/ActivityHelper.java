/*
 * Static helpers for activities. Network state comes from ConnectivityManager. Firmware resources
 * are found by reflecting over R.raw fields named flashable_rls_ and picked by a _p<index>_
 * marker, and their names also yield the firmware release numbers. Other helpers cover device IDs,
 * call intents, hex logging of bytes, app and firmware version checks, and registration-mark
 * normalization.
 */
package de.weltalor.umd.activity.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Xml;

import de.weltalor.umd.R;
import de.weltalor.umd.env.platform.TelephonyControl;
import de.weltalor.umd.env.platform.TelephonyControlImpl;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.util.Logger;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityHelper {

	/* Grouped regular expressions to examine the release numbers in the names of the flashable firmware resources. */
	private static final Pattern releasePattern = Pattern.compile("(?<=(release_))\\d{1,3}", Pattern.CASE_INSENSITIVE);
	/**
	 * Reads the number after release_<major>_. For "release_2_15" this pattern gives 15, and
	 * releasePattern gives 2.
	 */
	private static final Pattern releaseNumberPattern = Pattern.compile("(?<=(release_)\\d{0,3}_)\\d{1,3}", Pattern.CASE_INSENSITIVE);
	@SuppressWarnings ("unused") private static final Pattern extractLastNumber = Pattern.compile("\\d*0{6,}|0*", Pattern.CASE_INSENSITIVE);

	/* Private constructor to prevent instantiation. */
	private ActivityHelper() {}

	/**
	 * Returns UNKNOWN when there is no mobile info or no network is listed.
	 */
	public static final NetworkInfo.State getPrimaryNetworkState(ConnectivityManager connManager) {
		/* First network: mobile / Second network: Wifi */
		final NetworkInfo mobile = connManager.getNetworkInfo(0);
		return mobile != null && connManager.getAllNetworkInfo() != null && connManager.getAllNetworkInfo().length > 0 ? 
			mobile.getState() : NetworkInfo.State.UNKNOWN;
	}

	/**
	 * Queries index 1 only when at least two network infos are listed.
	 */
	public static final NetworkInfo.State getSecondaryNetworkState(ConnectivityManager connManager) {
		/* First network: mobile / Second network: Wifi */
		return connManager.getAllNetworkInfo() != null && connManager.getAllNetworkInfo().length > 1 ? 
			connManager.getNetworkInfo(1).getState() : NetworkInfo.State.UNKNOWN;
	}

	/**
	 * Reads the static int of the matching R.raw field as a resource ID. The argument to getInt is
	 * ignored for static fields. Returns null without a context or a match.
	 */
	public static final InputStream openFlashableResource(final Context ctx, final int id) throws IllegalAccessException {
		
		if (ctx != null) {
			
			final Field f = findFlashableField(id);
			return f != null ? ctx.getResources().openRawResource(f.getInt(f)) : null;
		}
		return null;
	}

	public static final String getDeviceId(Context ctx) {
		return resolveDeviceId(ctx, new TelephonyControlImpl(ctx));
	}

	/**
	 * Uses the telephony ID when it is non-empty, otherwise ANDROID_ID.
	 */
	public static final String resolveDeviceId(final Context ctx, final TelephonyControl telephony) {

		if (telephony != null && telephony.getDeviceId() != null && !telephony.getDeviceId().isEmpty())

		return telephony.getDeviceId();
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns the first field whose name contains the marker. Index 3 builds "_p3_", which does
	 * not match "_p31_". Only the two slots from getFlashableFields are searched.
	 */
	private static final Field findFlashableField(int message_id_index) {

		Field[] tmp = getFlashableFields();
		Field flashData = null;
		Matcher m = null;
		int i = 0;

		if (tmp != null && tmp.length > 0) {

			Pattern p = Pattern.compile("_p"+message_id_index+"_", Pattern.CASE_INSENSITIVE);

			while(i<tmp.length && flashData == null){

				m = tmp[i] != null ? p.matcher(tmp[i].getName()) : null;

				if (m != null && m.find()) {
					flashData = tmp[i];
				} i++;
			}
		}
		return flashData;
	}

	public static final void dialServiceCode(final Context ctx, String action) {
		try {
			// URL-encoding turns "#" into "%23", so it survives inside the tel: URI.
			startCallIntent(ctx, URLEncoder.encode("*31#" + action, "UTF-8"), Intent.ACTION_CALL);
		} catch (Exception e) {Logger.errorWithThrowable("ActivityHelper", e.getMessage(), e);}
	}

	public static final void dialNumber(Context ctx, String number) {
		startCallIntent(ctx, number, Intent.ACTION_DIAL);
	}

	/**
	 * Does nothing without a context. Failures, such as a denied call permission, are only logged.
	 */
	private static final void startCallIntent(Context ctx, String number, String forAction) {
		try {

			if (ctx != null) {

			final Intent i = new Intent(forAction);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.setData(Uri.parse("tel:"+number));
			ctx.startActivity(i);
			}

		} catch (Exception e) {
			Logger.errorWithThrowable("ActivityHelper", e.getMessage(), e);}
	}

	public static final void logBytes(String fromService, byte... bytes) {

		try {

			final StringBuilder sb = new StringBuilder();
			// Each byte becomes two uppercase hex digits and a space, unsigned: {0x0A, -1} gives
			// "0A FF ".
			for (byte b : bytes)  sb.append(String.format("%02X ", b));

			Logger.debug("ActivityHelper " + fromService, sb.toString());

		} catch (Exception e) {Logger.errorWithThrowable("ActivityHelper", e.getMessage(), e);}
	}

	/**
	 * Returns {major, minor}. A part stays 0 when the input is null or that pattern finds nothing.
	 */
	protected static final int[] parseReleaseNumbers(String raw) {

		//Param1: Major / Param2: Minor
		int[] result = new int[] {0,0};

		Matcher m1 = null, m2 = null;

		if (raw != null) {

			m1 = releasePattern.matcher(raw);
			m2 = releaseNumberPattern.matcher(raw);

			if (m1.find()) result[0] = Integer.valueOf(m1.group());
			if (m2.find()) result[1] = Integer.valueOf(m2.group());
		}
		return result;
	}

	public static final Field[] getFlashableFields() {
		return filterFlashableFields(R.raw.class.getFields());
	}

	/**
	 * Always returns two slots, in reflection order, which Java leaves unspecified. Unused slots
	 * stay null.
	 */
	private static final Field[] filterFlashableFields(Field[] all) {

		final Field[] result = new Field[2]; int i = 0, idx = 0;
		String tmp;

		if (all != null && all.length > 0) {

			while(i<all.length && idx<2){

				if (all[i] != null) {

					tmp = all[i].getName();

					if (tmp != null) {

						if (tmp.startsWith("flashable_rls_")) {

							result[idx] = all[i];
							idx++;
						}
					}
				} i++;
			}
		}
		return result;
	}

	public static final PackageInfo getAppPackageInfo(final Context ctx) {

		if (ctx != null) {
			try {
			
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0);
			
			} catch (PackageManager.NameNotFoundException e) {Logger.errorWithThrowable("ActivityHelper", e.getMessage(), e);}
		}
		return null;
	}

	/**
	 * Parses only the first flashable field. Returns null when there is none.
	 */
	public static int[] getFirmwareVersionNumbers() {

		final Field[] tmp = getFlashableFields();
		return tmp != null && tmp.length > 0 && tmp[0] != null ? parseReleaseNumbers(tmp[0].getName()) : null;
	}

	/**
	 * False when either version lookup throws.
	 */
	public static boolean isUpdateAvailable(Context ctx) {

		boolean result = false; 

		try {

		final ServiceLocator services = ServiceLocator.INSTANCE;
		result = services.getData().getInstalledVersion() < services.getData().getAvailableAppVersion();

		} catch (Exception e) {Logger.error("ActivityHelper", e.getMessage());} return result;
	}

	public synchronized static final int getFirmwareVersion(Context ctx) { 
		// The data source gives the version as "major.minor"; the number used here is the major version.
		return ServiceLocator.INSTANCE.getData().getFirmwareMajorVersion();
	}

	/**
	 * Normalizes a registration mark by inserting a hyphen after the district code,
	 * unless the mark already contains one.
	 */
	public static final String normalizeRegistrationMark(String raw) {

		// Empty input is turned into null.
		if (raw == null || raw.isEmpty()) {
		
			raw = null; return raw;
		}
		
		if (!raw.contains("-")) {

			try {

			// One to three letters (umlauts allowed), then one or two letters, then one to four
			// digits, with optional spaces in between. For example, "M AB 123" becomes "M-AB123".
			// When nothing matches, the input is logged and returned unchanged.
			String regEx = "([a-z\u00f6\u00e4\u00fc]{1,3})\\s*?([a-z]{1,2})\\s*?(\\d{1,4})";
			Pattern p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(raw);

			if (m.find() && m.groupCount() == 3)
			raw = String.format("%s%s%s%s", m.group(1), "-", m.group(2), m.group(3));
			else throw new Exception("Illegal registration mark!");

			} catch (Exception e) {Logger.info("ActivityHelper", 
				String.format("Illegal server side registration mark: %s", raw));}
		} return raw;
	}
}
