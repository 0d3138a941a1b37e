package de.weltalor.umd.framework.common.format

/**
 * Formats of the values the user types into the registration forms. The forms normalise the text
 * first (account ID, activation code and the first two licence plate parts upper-cased, spaces
 * removed from the plate, national prefix of the mobile number replaced by "+49") and then check
 * it against these rules.
 */
object InputFormatRules {

	/**
	 * The account ID is sent to the sensor as its 8-byte ASCII account alias, so it holds at most
	 * 8 letters or digits.
	 */
	private val accountId = Regex("^[A-Z0-9]{1,8}$")

	private val activationCode = Regex("^[A-Z0-9]+$")

	/**
	 * A German number in international form: "+49" followed by a number without its leading 0.
	 */
	private val mobileNumber = Regex("^\\+49[1-9][0-9]{5,13}$")

	/**
	 * National or international prefix in front of the number, e.g. "0171…" or "0049171…", that
	 * the forms replace with "+49".
	 */
	private val countryPrefix = Regex("^(0049|0)")

	/**
	 * The plate as "P1-P2P3": district (1 to 3 letters), a hyphen, 1 or 2 letters and a number of
	 * 1 to 4 digits without a leading 0, e.g. "B-AB123"; the same shape as
	 * Account.formatLicensePlate accepts.
	 */
	private val licensePlate = Regex("^[A-ZÄÖÜ]{1,3}-[A-Z]{1,2}[1-9][0-9]{0,3}$")

	/**
	 * A guest alias is sent to the sensor as an 8-byte ASCII field, so it holds at most 8 letters
	 * or digits.
	 */
	private val guestAlias = Regex("^[A-Za-z0-9]{1,8}$")

	fun accountIdRegex(): Regex = accountId

	fun activationCodeRegex(): Regex = activationCode

	fun mobileNumberRegex(): Regex = mobileNumber

	fun countryPrefixRegex(): Regex = countryPrefix

	fun licensePlateRules(): Regex = licensePlate

	fun getGuestAliasRegex(): Regex = guestAlias
}
