package de.weltalor.umd.f.b.b.e.phone

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.telephony.TelephonyManager
import de.weltalor.umd.layer.model.phone.PhoneNetworkClass
import de.weltalor.umd.util.Logger
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.security.InvalidParameterException

/**
 * Base class for phone related OS services.
 */
abstract class AbstractPhoneOsService protected constructor() : PhoneInfoProvider {
	/**
	 * Starts an activity for the given "tel:" number.
	 *
	 * @param context Application context.
	 * @param number  The number to be called.
	 * @param action  The intent action to use.
	 */
	private fun dialNumber(context: Context, number: String, action: String) {
		val intent = Intent(action)
		// NEW_TASK is required when context is not an Activity, such as the application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
		// The number is inserted unchanged, so reserved URI characters must already be encoded by
		// the caller.
		intent.setData(Uri.parse("tel:$number"))
		context.startActivity(intent)
	}

	/**
	 * Throws an InvalidParameterException if the number is missing, empty or made of zeros.
	 *
	 * @param number The number to be validated.
	 */
	private fun validatePhoneNumber(number: String?) {
		// Whole-string match. It rejects all-zero numbers and numbers ending in six or more zeros,
		// e.g. "1230000000". A null number gives an exception with a null message.
		if (number == null
				|| number.length == 0
				|| invalidNumberPattern.matches(number)
		) {
			throw InvalidParameterException(number)
		}
	}

	//region phone functions
	/**
	 * Calls the given number prefixed by *31#.
	 *
	 * @param context Application context.
	 * @param phoneNumber The phone number to use.
	 * @throws UnsupportedEncodingException If UTF-8 encoding is not supported.
	 */
	@Throws(UnsupportedEncodingException::class)
	override fun setPhoneValue(context: Context, phoneNumber: String) {
		// Service code put before the number.
		val block = "*31#"
		// URLEncoder keeps '*' but turns '#' into %23, so "*31#0123" becomes "*31%230123". An
		// unencoded '#' would start the URI fragment and cut off the number.
		val newNumber = java.net.URLEncoder.encode("$block$phoneNumber", "UTF-8")

		// ACTION_CALL dials without confirmation and needs the CALL_PHONE permission, otherwise
		// startActivity throws SecurityException.
		dialNumber(context, newNumber, Intent.ACTION_CALL)
	}

	/**
	 * Gets the sim operator (MCC+MNC), the sim serial number, the sim operator name
	 * and the sim country iso.
	 *
	 * @param context Application context.
	 *
	 * @return The sim-specific information joined by "-".
	 */
	override fun getPhoneNumber(context: Context): String {
		val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
		var simOperatorNumber = ""
		var operatorName = ""
		var simOperatorName: String
		var simCountryIso = ""

		var simSerialNumber: String? = ""
		try {
			// A null return is not caught here and appears as "null" in the joined string.
			simSerialNumber = telephonyManager.getSimSerialNumber()
		}
		catch (ex: Exception) {
			// The serial number stays empty if it cannot be read.
		}

		if (telephonyManager.getSimOperator() != null && telephonyManager.getSimOperator().length != 0) {
			// Add also sim network operator/carrier number.
			simOperatorNumber = telephonyManager.getSimOperator()
		}

		if (telephonyManager.getSimOperatorName() != null && telephonyManager.getSimOperatorName().length != 0) {
			// Add also sim operator name.
			simOperatorName = telephonyManager.getSimOperatorName()
			operatorName = simOperatorName
		}

		if (telephonyManager.getSimCountryIso() != null && telephonyManager.getSimCountryIso().length != 0) {
			// Add also sim country iso.
			simCountryIso = telephonyManager.getSimCountryIso()
		}

		// Unreadable fields stay empty, so nothing readable gives "---". A field that itself
		// contains '-' makes the parts ambiguous to split.
		return java.lang.String.format("%s-%s-%s-%s", simOperatorNumber, simSerialNumber, operatorName, simCountryIso)
	}

	/**
	 * Retrieves the line 1 phone number; empty if it is invalid or not readable.
	 */
	@SuppressLint("HardwareIds")
	override fun getLine1Number(context: Context): String {
		var deviceId = ""
		val telephonyManager: TelephonyManager
		var number: String?

		telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
		// Only the two exceptions below are caught. Any other exception reaches the caller.
		try {
			// getLine1Number() may throw a SecurityException.
			number = telephonyManager.getLine1Number()
			validatePhoneNumber(number)
			// Cannot fail, because validatePhoneNumber throws on null.
			deviceId = number!!
		}
		catch (ex: InvalidParameterException) {
			Logger.error("AbstractPhoneOSService", "The retrieved phone number is invalid! " + ex.message)
		}
		catch (ex: SecurityException) {
			Logger.errorWithThrowable("AbstractPhoneOSService", "Unable to read phone number due to SecurityException! " + ex.message, ex)
		}

		return deviceId
	}
	//endregion


	/**
	 * Retrieves the serial number of the SIM card; empty if it is not readable.
	 */
	@SuppressLint("HardwareIds")
	override fun getSimSerial(context: Context): String {
		val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
		try {
			return telephonyManager.getSimSerialNumber() ?: ""
		}
		catch (ex: SecurityException) {
			Logger.errorWithThrowable("AbstractPhoneOSService", "Unable to read SIM serial due to SecurityException! " + ex.message, ex)
		}
		return ""
	}

	//region device id / android id
	/**
	 * Retrieves the Android-ID.
	 *
	 * @param context Application context.
	 *
	 * @return Android-ID.
	 */
	@SuppressLint("HardwareIds")
	protected fun getAndroidId(context: Context): String {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
	}
	//endregion


	//region network conditions
	/**
	 * Gets the network class (2G, 3G, 4G or unknown) from the current network type.
	 *
	 * @param context Application context.
	 *
	 * @return Currently detected network class.
	 */
	protected fun getMobileNetworkClass(context: Context): PhoneNetworkClass {
		val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
		var result: PhoneNetworkClass

		// Network types not listed below, including newer ones, map to UNKNOWN.
		when (telephonyManager.getNetworkType()) {
			TelephonyManager.NETWORK_TYPE_1xRTT,
			TelephonyManager.NETWORK_TYPE_CDMA,
			TelephonyManager.NETWORK_TYPE_EDGE,
			TelephonyManager.NETWORK_TYPE_IDEN,
			TelephonyManager.NETWORK_TYPE_GPRS
			-> result = PhoneNetworkClass.MOBILE_2G

			TelephonyManager.NETWORK_TYPE_EVDO_0,
			TelephonyManager.NETWORK_TYPE_EVDO_A,
			TelephonyManager.NETWORK_TYPE_EVDO_B,
			TelephonyManager.NETWORK_TYPE_EHRPD,
			TelephonyManager.NETWORK_TYPE_HSDPA,
			TelephonyManager.NETWORK_TYPE_HSPA,
			TelephonyManager.NETWORK_TYPE_HSPAP,
			TelephonyManager.NETWORK_TYPE_HSUPA,
			TelephonyManager.NETWORK_TYPE_UMTS
			-> result = PhoneNetworkClass.MOBILE_3G

			TelephonyManager.NETWORK_TYPE_LTE
			-> result = PhoneNetworkClass.MOBILE_4G

			else -> result = PhoneNetworkClass.UNKNOWN

		}

		return result
	}
	//endregion

	companion object {
		/**
		 * The first branch matches digits ending in at least six zeros, the second only zeros or
		 * empty. A leading '+' matches neither.
		 */
		private val invalidNumberPattern = Regex("\\d*0{6,}|0*")
	}
}
