/*
 * Shared date and time formatters that use the default locale; formatDate and formatTime lock on
 * their formatter, because SimpleDateFormat keeps mutable state and is not safe for concurrent
 * use.
 */
package de.weltalor.umd.activity.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormats {

	private static SimpleDateFormat isoUtcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
			Locale.getDefault());

	private static SimpleDateFormat localDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			Locale.getDefault());

	
	public volatile static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
	public volatile static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	static {
		// The literal Z in the ISO pattern only holds if that formatter uses UTC; the local
		// formatter is pinned to the default zone at class load.
		isoUtcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		localDateTimeFormat.setTimeZone(TimeZone.getDefault());
	}

	/**
	 * Formats the date part of the given date.
	 */
	public static String formatDate(final Date date) {
		synchronized (dateFormat) {
			return dateFormat.format(date);
		}
	}
	
	/**
	 * Formats the time part of the given date.
	 */
	public static String formatTime(final Date date) {
		synchronized (timeFormat) {
			return timeFormat.format(date);
		}
	}
}
