package de.weltalor.umd.env.country;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;

import de.weltalor.umd.env.country.border.BorderLookup;

/**
 * Helper functions for country related tasks
 * 
 */
public class CountryUtils {

  /**
   * Countries used when all foreign countries are configured as supported
   */
  final static List supportedCountries = Arrays.asList("al", "at", "ba", "be", "bg", "ch", "cy", "cz", "de", "dk", "ee", "es", "fi", "fr", "gr",
      "hr", "hu", "ie", "is", "it", "lt", "lu", "lv", "md", "me", "mk", "mt", "nl", "no", "pl", "pt", "ro", "rs", "se", "si", "sk", "gb", "xk");

  /**
   * Maps two-letter ISO country codes to the numeric country codes used by the app.
   */
  public static final Map countryCodes = new HashMap();

  static {
    // Keys must stay lowercase because getCountryCodeFor matches them exactly. Every entry of
    // supportedCountries needs a key here, or isSupportedList rejects the configuration.
    countryCodes.put("gr", 2); // Griechenland / Greece
    countryCodes.put("nl", 4); // Niederlande / Netherlands
    countryCodes.put("be", 6); // Belgien / Belgium
    countryCodes.put("fr", 8); // Frankreich / France
    countryCodes.put("mc", 12); // Monaco / Monaco
    countryCodes.put("ad", 13); // Andorra / Andorra
    countryCodes.put("es", 14); // Spanien / Spain
    countryCodes.put("hu", 16); // Ungarn / Hungary
    countryCodes.put("ba", 18); // Bosnien und Herzegowina / Bosnia and Herzegovina
    countryCodes.put("hr", 19); // Kroatien / Croatia
    countryCodes.put("rs", 20); // Serbien / Serbia
    countryCodes.put("xk", 21); // --- / Kosovo (not in ISO 3166-1)
    countryCodes.put("it", 22); // Italien / Italy
    countryCodes.put("va", 25); // Vatikanstadt / Vatican city
    countryCodes.put("ro", 26); // Rumänien / Romania
    countryCodes.put("ch", 28); // Schweiz
    countryCodes.put("cz", 30); // Tschechische Republik
    countryCodes.put("sk", 31); // Slowakei
    countryCodes.put("at", 32); // Österreich / Austria
    countryCodes.put("gb", 34); // Vereinigtes Königreich / United Kingdom
    countryCodes.put("dk", 38); // Dänemark / Denmark
    countryCodes.put("se", 40); // Schweden / Sweden
    countryCodes.put("no", 42); // Norwegen / Norway
    countryCodes.put("fi", 44); // Finnland / Finland
    countryCodes.put("lt", 46); // Litauen / Lithuania
    countryCodes.put("lv", 47); // Lettland / Latvia
    countryCodes.put("ee", 48); // Estland / Estonia
    countryCodes.put("ru", 50); // Russland / Russian Federation
    countryCodes.put("ua", 55); // Ukraine
    countryCodes.put("by", 57); // Belarus / Weißrussland
    countryCodes.put("md", 59); // Moldawien / Moldavia, Moldova
    countryCodes.put("pl", 60); // Polen / Poland
    countryCodes.put("de", 62); // Deutschland / Germany
    countryCodes.put("gi", 66); // Gibraltar / Gibraltar
    countryCodes.put("pt", 68); // Portugal
    countryCodes.put("lu", 70); // Luxemburg / Luxembourg
    countryCodes.put("ie", 72); // Irland / Ireland
    countryCodes.put("is", 74); // Island / Iceland
    countryCodes.put("al", 76); // Albanien / Albania
    countryCodes.put("mt", 78); // Malta
    countryCodes.put("cy", 80); // Zypern
    countryCodes.put("ge", 82); // Georgien
    countryCodes.put("am", 83); // Armenien
    countryCodes.put("bg", 84); // Bulgarien / Bulgaria
    countryCodes.put("tr", 86); // Türkei / Turkey
    countryCodes.put("fo", 88); // Färöer Inseln / Faroe Islands
    countryCodes.put("gl", 90); // Grönland / Greenland
    countryCodes.put("sm", 92); // San Marino
    countryCodes.put("si", 93); // Slovenien
    countryCodes.put("mk", 94); // Mazedonien / Republic of Macedonia
    countryCodes.put("li", 95); // Liechtenstein
    countryCodes.put("me", 97); // Montenegro
  }

  /**
   * Identify country code used by project using {@link String} country ISO code
   * @param countryIso
   *                    A two-letter country iso code
   * @return null, if the country is not known
   */
  public static Integer getCountryCodeFor(String countryIso) {
    // Null input, empty input and unknown codes all return null. Matching is case-sensitive, so
    // "DE" finds nothing.
    if (countryIso != null && !countryIso.isEmpty()) {
      return (Integer) countryCodes.get(countryIso);
    }
    return null;
  }

  /**
   * Identify country code based on location coordinate
   * @param location
   *                  {@link Coordinate} to be identified
   */
  static Integer lookupCountryCode(Coordinate location, SparseArray borderData) {
    // Returns a result only when the border data passed in covers the position.
    return BorderLookup.findCountryCode(location, borderData);
  }
  
  /**
   * Returns null, if phone type of provider is {@link TelephonyManager#PHONE_TYPE_CDMA}
   * 
   * Otherwise return the ISO code of the country of the mobile network (Info from provider)
   */ 
  static String getProviderCountryIso(Context context) {
    // Requires a non-null context.
    TelephonyManager telephonyManager =
      (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // On CDMA phones the network country ISO is not reliable, so the provider is not used there.
    if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
      // May be empty when no network is registered; onProviderChanged treats that like null.
      return telephonyManager.getNetworkCountryIso(); // German: Netzwerkland
    }
    return null;
  }

  /**
   * Decide, if the country code is for Germany
   * 
   * @param countryCode
   *                      The country code according to table above or null
   * @return
   *          true, if the given code is 62 (Germany)
   */
  static boolean isGermanCode(Integer countryCode) {
    // 62 is the value stored for "de" in countryCodes; change both together.
    return countryCode != null && countryCode == 62;
  }

  /**
   * Decide, if the ISO country code is German
   * 
   * @param countryIso
   *                      According to ISO3166, null will result in "false"
   * @return true, if countryIso is "de" (Deutschland)
   */
  static Boolean isGermany(String countryIso) {
    if (countryIso == null) {
      return false;
    }
    // Case-insensitive, unlike getCountryCodeFor.
    return "de".equals(countryIso.toLowerCase());
  }
}
