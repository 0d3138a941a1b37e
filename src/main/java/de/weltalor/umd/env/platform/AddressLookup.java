/*
 * Declares reverse geocoding of a coordinate into at most maxResults addresses.
 */
package de.weltalor.umd.env.platform;

import java.io.IOException;
import java.util.List;

public interface AddressLookup {
  
  List findAddresses(double lat, double lon, int maxResults) throws IOException;

}
