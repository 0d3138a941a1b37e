package de.weltalor.umd.env.country.border;

import android.util.SparseArray;

import androidx.core.util.Pair;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.operation.distance.DistanceOp;

/**
 * Point-in-country and distance-to-border lookups on the border data loaded by
 * {@link LoadBorderTask}: a SparseArray keyed by the app's numeric country code (see
 * CountryUtils.countryCodes) holding each country's area as a JTS {@link PreparedGeometry} with
 * x = longitude and y = latitude (WGS84 degrees).
 */
public final class BorderLookup {

  /**
   * Mean earth radius in meters.
   */
  private static final double EARTH_RADIUS = 6371008.8d;

  private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();

  private BorderLookup() {
  }

  /**
   * Finds the country whose area contains the location.
   *
   * @param location x = longitude, y = latitude
   * @param borderData country code to area
   * @return the country code, or null if no loaded country contains the location
   */
  public static Integer findCountryCode(Coordinate location, SparseArray borderData) {
    if (location == null || borderData == null) {
      return null;
    }
    final Point point = GEOMETRY_FACTORY.createPoint(new Coordinate(location.x, location.y));
    for (int i = 0; i < borderData.size(); i++) {
      final PreparedGeometry area = (PreparedGeometry) borderData.valueAt(i);
      if (area != null && area.covers(point)) {
        return borderData.keyAt(i);
      }
    }
    return null;
  }

  /**
   * Great circle distance (haversine) in meters between two positions given in degrees.
   */
  public static double getDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
    final double phi1 = Math.toRadians(latitude1);
    final double phi2 = Math.toRadians(latitude2);
    final double deltaPhi = Math.toRadians(latitude2 - latitude1);
    final double deltaLambda = Math.toRadians(longitude2 - longitude1);
    final double a = Math.sin(deltaPhi / 2d) * Math.sin(deltaPhi / 2d)
        + Math.cos(phi1) * Math.cos(phi2) * Math.sin(deltaLambda / 2d) * Math.sin(deltaLambda / 2d);
    return 2d * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1d - a));
  }

  /**
   * Distance to the nearest border of any loaded country.
   *
   * @return Pair of the distance in meters (Double) and the nearest border coordinate; the
   *         distance is {@link Double#MAX_VALUE} and the coordinate null without border data
   */
  public static Pair<Double, Coordinate> getDistanceToBorder(double longitude, double latitude, SparseArray borderData) {
    Pair<Double, Coordinate> nearest = new Pair<>(Double.MAX_VALUE, null);
    if (borderData != null) {
      for (int i = 0; i < borderData.size(); i++) {
        final Pair<Double, Coordinate> candidate = distanceToBoundary(longitude, latitude, ((PreparedGeometry) borderData.valueAt(i)).getGeometry());
        if (candidate.first < nearest.first) {
          nearest = candidate;
        }
      }
    }
    return nearest;
  }

  /**
   * Distance to the border of the given country; falls back to the nearest border of any country
   * when the country is not loaded.
   *
   * @return Pair of the distance in meters (Double) and the nearest border coordinate
   */
  public static Pair<Double, Coordinate> getDistanceToCountryBorder(double longitude, double latitude, Integer countryCode,
      SparseArray borderData) {
    if (borderData == null || countryCode == null || borderData.get(countryCode) == null) {
      return getDistanceToBorder(longitude, latitude, borderData);
    }
    return distanceToBoundary(longitude, latitude, ((PreparedGeometry) borderData.get(countryCode)).getGeometry());
  }

  private static Pair<Double, Coordinate> distanceToBoundary(double longitude, double latitude, Geometry area) {
    if (area == null || area.isEmpty()) {
      return new Pair<>(Double.MAX_VALUE, null);
    }
    final Point point = GEOMETRY_FACTORY.createPoint(new Coordinate(longitude, latitude));
    // The nearest point is searched in degree space, which is close enough at border scale; the
    // distance to it is then measured on the sphere.
    final Coordinate[] nearestPoints = DistanceOp.nearestPoints(area.getBoundary(), point);
    final Coordinate borderCoordinate = nearestPoints[0];
    final double distance = getDistance(latitude, longitude, borderCoordinate.y, borderCoordinate.x);
    return new Pair<>(distance, borderCoordinate);
  }
}
