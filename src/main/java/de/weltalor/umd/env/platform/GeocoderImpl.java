/*
 * Resolves coordinates to addresses, first with a web geocoding JSON request and, when that yields
 * nothing, with the platform Geocoder. The outcome is stored in a cache shared by all instances
 * and keyed by the coordinate pair. findAddresses wraps latitude and longitude in a DoublePair and
 * hands it to getCachedAddresses, which owns the cache lookup and the fallback order.
 */
package de.weltalor.umd.env.platform;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

import de.weltalor.umd.activity.helper.AndroidHelper;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.vo.DoublePair;

public class GeocoderImpl implements AddressLookup {

  /**
   * Entries are never removed, and a null or empty result is cached as well, so a hit returns it
   * without any new lookup.
   */
  private static Map cache = new HashMap();
  private Geocoder geocoder = null;

  public GeocoderImpl(Context context) {
    if (context != null && context.getApplicationContext() != null) {
      // With no Context the geocoder stays null and only the web lookup is used.
      geocoder = new Geocoder(context.getApplicationContext(), Locale.GERMANY);
    }
  }

  @SuppressWarnings("unchecked")
  private List getCachedAddresses(DoublePair latLng, int maxResults) throws IOException {
    List addresses;
    if (cache.containsKey(latLng)) {
      addresses = (List) cache.get(latLng);
    } else {
      addresses = fetchAddressesFromWeb(latLng, maxResults);
      // Falls back only when the web request gave null or no entries, for example for a coordinate
      // it skipped.
      if ((addresses == null || addresses.size() == 0) && geocoder != null) {

        addresses = geocoder.getFromLocation(latLng.getFirst(), latLng.getSecond(), maxResults);
      }
      cache.put(latLng, addresses);
    }
    return addresses;
  }

  @SuppressWarnings("unchecked")
  private List fetchAddressesFromWeb(DoublePair latLng, int maxResults) {
    List addresses = null;
    // Only positive latitude and longitude are requested, so (52.5, -0.1) returns null and goes
    // straight to the Geocoder fallback.
    if (latLng != null && latLng.getFirst() > 0 && latLng.getSecond() > 0 && maxResults > 0) {

      addresses = new ArrayList();
      // Locale.ENGLISH keeps a decimal point in the coordinates, and the language parameter is the
      // country code of Locale.GERMANY.
      String lookupUrl =
          String.format(Locale.ENGLISH, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&sensor=true&language=%s",
              latLng.getFirst(), latLng.getSecond(), Locale.GERMANY.getCountry());
      HttpGet httpGet = new HttpGet(lookupUrl);
      // the https scheme registered as the app's other clients do (AndroidHelper.createHttpClient)
      HttpClient client = AndroidHelper.createHttpClient(new BasicHttpParams(), new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
      HttpEntity entity;
      StringBuilder stringBuilder = new StringBuilder(500);
      try {
        HttpResponse response = client.execute(httpGet);
        entity = response.getEntity();
        BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
        try {

          for (String line = null; (line = reader.readLine()) != null;) {
            stringBuilder.append(line);
          }
          JSONObject jsonObject = new JSONObject(stringBuilder.toString());
          String status = jsonObject.getString("status");

          // Any other status leaves the list empty, which triggers the Geocoder fallback.
          if ("OK".equalsIgnoreCase(status)) {
            final JSONArray results = jsonObject.getJSONArray("results");
            for (int i = 0; i < results.length() && i < maxResults; i++) {

              JSONObject result = results.getJSONObject(i);
              String addressLine = result.getString("formatted_address");

              Address address = new Address(Locale.GERMANY);
              address.setAddressLine(0, addressLine);
              addresses.add(address);
            }
          }
        } finally {
          reader.close();
        }
      } catch (Exception e) {
        // Network, parse and missing-field errors are logged and swallowed, and addresses read
        // before the failure are still returned.
        Logger.errorWithThrowable("GeocoderControlImpl", "An error occured while trying to load the address manually!", e);
      }
    }
    return addresses;
  }

  @Override
  @SuppressWarnings({"rawtypes"})
  public List findAddresses(double lat, double lon, int maxResults) throws IOException {
    return getCachedAddresses(new DoublePair(lat, lon), maxResults);
  }

}
