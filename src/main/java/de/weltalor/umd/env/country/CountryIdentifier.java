package de.weltalor.umd.env.country;

import android.content.Context;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.util.Pair;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.env.AbstractLocationGuardian;
import de.weltalor.umd.env.country.border.BorderLookup;
import de.weltalor.umd.env.country.border.LoadBorderTask;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;

/**
 * Identifies the country of the current position and reports national or international
 * position changes to the state machine.
 */
public final class CountryIdentifier {

  /**
   * An object of this class can be used for the return value of a country identification request
   * 
   */
  public class CountryState {
    public String countryIso;
    public Integer countryCode;
    public Coordinate coordinate;
    public Double distance;

    public CountryState() {
      // (0,0) marks "no fix yet"; isSignificantMove skips the distance check for it.
      this.coordinate = new Coordinate(0d, 0d);
    }
  }

  private static CountryIdentifier instance = null;

  String tag = "CountryIdentificationService";
  public CountryState state = new CountryState();
  /**
   * Also used by isSignificantMove: fixes closer than half of this value to the last accepted one
   * are ignored.
   */
  private double distanceThreshold = 100d; // Threshold (meters) - for location update distance (e.g. border aware)
  private Coordinate lastCoordinate;
  private double lastDistance;
  private boolean hasBorderData = false;
  private SparseArray borderData;

  private List foreignCountries;

  /**
   * Calculates the location update distance in meters from the distance to the border.
   */
  private double computeUpdateDistance(double borderDistance) {
    // Examples: 5000 m gives 2500 m, 1500 m gives 500 m, 800 m gives 100 m. At 2000 m the middle
    // branch gives 1000 m, and 2001 m gives 1001 m.
    double tolerance = 0;

    if (borderDistance > 2000d) {
      // half of the distance to the border
      tolerance = Math.round(borderDistance / 2d);
    }
    else if (borderDistance > 1000d && borderDistance <= 2000d) {
      // distance to the border minus 1km
      tolerance = Math.round(borderDistance - 1000d);
    }
    else {
      // close to the border: 100 m range
      tolerance = 100d;
    }
    return tolerance;
  }

  /**
   * Computes the distance to the border of the given country, or to any border if the country
   * is unknown.
   * 
   * @return
   *          Pair of the distance and the nearest border coordinate
   */
  private Pair computeBorderDistance(Integer countryCode, Coordinate coordinate) {
    // Without a known country, the nearest border of any country is used.
    if (countryCode == null) {
      return BorderLookup.getDistanceToBorder(coordinate.x, coordinate.y, borderData);
    }
    else {
      return BorderLookup.getDistanceToCountryBorder(coordinate.x, coordinate.y, countryCode, borderData);
    }
  }

  public static CountryIdentifier getInstance() {
    if (instance == null) {
      instance = new CountryIdentifier();
    }
    return instance;
  }
  
  private EnvironmentStateEvent getStateChangeEvent(boolean wasNational, boolean isGerman) {
    EnvironmentStateEvent stateChangeEvent = null;
    // Returns null when the national/international classification is unchanged, so nothing is
    // reported.
    if (wasNational && !isGerman) {
      Logger.warn(tag, "## StateChange to: INTERNATIONAL_POSITION!");
      stateChangeEvent = EnvironmentStateEvent.INTERNATIONAL_POSITION;
    } else if (!wasNational && isGerman) {
      Logger.warn(tag, "## StateChange to: NATIONAL_POSITION!");
      stateChangeEvent = EnvironmentStateEvent.NATIONAL_POSITION;
    }
    return stateChangeEvent;
  }

  private List parseCountryList(String countryNames) {
    List result = new ArrayList();
    // Germany is always part of the result; "*" replaces the list with supportedCountries, which
    // also contains "de".
    result.add("de");
    switch (countryNames) {
    case "":
      // Do nothing
      break;
    case "*":
      // All known countries are supported
      result.clear();
      result.addAll(CountryUtils.supportedCountries);
      break;
    default:
      // Entries are lowercased but not trimmed: "AT,CH" gives "at" and "ch", while "at, ch" gives
      // " ch", which is not a key.
      String[] countries = countryNames.split(",");
      for (String country : countries) {
        result.add(country.toLowerCase());
      }
    }
    return result;
  }
  
  private void notifyCountryState(Context context, String countryIso) {
    EnvironmentStateMachine machine = EnvironmentStateMachine.getInstance();
    if (CountryUtils.isGermany(countryIso)) {
      // We are in Germany
      machine.reportEvent(context, EnvironmentStateEvent.NATIONAL_POSITION);
    } else {
      // User has left Germany
      machine.reportEvent(context, EnvironmentStateEvent.INTERNATIONAL_POSITION);
    }
  }
  
  private void loadBorderData(Context context, List ibisCounties) {
    // Runs asynchronously; until setBorderData receives non-empty data, onLocationChanged returns
    // early.
    new LoadBorderTask(context).execute(new List[]{ibisCounties});
  }
  
  private void startLocationUpdates(AbstractLocationGuardian environment,
      long minTimeBetweenUpdates, long minDistanceToBorder) {
    // deactivate, in order to change the distance of request
    environment.deactivate();
    Logger.warn(tag, "## setLocationUpdateInterval: minDistanceToBorder: " + minDistanceToBorder
      + " startListening()");
    environment.onUpdate(minTimeBetweenUpdates, minDistanceToBorder);
  }
  
  /**
   * Null to null counts as unchanged; any other transition involving null counts as a change.
   */
  private boolean isCountryChanged(Integer oldState, Integer newState) {
    boolean countryChanged = false;
    if (oldState == null && newState != null) {
      // getting data for the first time
      countryChanged = true;
    }
    else if (oldState != null && newState == null) {
      countryChanged = true;
    } else if (oldState != null && newState != null) {
      countryChanged = oldState.intValue() != newState.intValue();
    }
    return countryChanged;
  }
  
  private boolean isSupportedList(List countryList) {
    if (countryList == null) {
      return false;
    }
    for (String isoCountry : (List<String>) countryList) {
      // A single unknown code makes the whole list invalid.
      if (!CountryUtils.countryCodes.containsKey(isoCountry)) {
        return false;
      }
    }
    return true;
  }
  
  private boolean isSignificantMove(Coordinate previous, Coordinate current, double threshold) {
    // A previous coordinate with either component exactly 0 counts as no fix, so the move is
    // always significant.
    if (previous.y != 0d && previous.x != 0d) {
      // This is second time the location is updated; however, do not update, if the distance is too
      // small
      double distance =
        BorderLookup.getDistance(current.y, current.x, previous.y,
          previous.x);

      // With the default 100 m threshold, moves of 50 m or less are ignored; with 2500 m, moves of
      // 1250 m or less are ignored.
      double minDistance = threshold / 2d;
      // If this is second call with actual distance to last point, but distance to last position is
      // less then minimal distance, do not continue with computation
      if (distance <= minDistance) {
        Logger.warn(tag, "## isSignificantDistance: No: (" + distance + "m <" + minDistance
          + "m )");
        return false;
      }
    }
    Logger.warn(tag, "## isSignificantDistance: Initialized: XY: " + current.toString());
    return true;
  }

  /**
   * Check the list of supported countries and load the border data
   */
  public void initSupportedCountries(Context context) {
    // fetch foreign-countries & load border data
    String intCountryList =
      context.getResources().getString(R.string.supported_foreign_countries);

    foreignCountries = parseCountryList(intCountryList);

    // An invalid list only shows a warning; border data is still loaded for it.
    if (!isSupportedList(foreignCountries)) {
      Toast.makeText(context,
        "Configuration is incorrect! Check supported country configuration.",
        Toast.LENGTH_LONG).show();
    }
    loadBorderData(context, foreignCountries);
  }
  
  /**
   * Inserting code for border check and distance computation. This will be used in order to switch
   * the country state while user is moving.
   */
  public void onLocationChanged(Context context, double longitude, double latitude, double inaccuracy) {
    // If border data is not yet loaded, do not call border functions
    if (!hasBorderData) {
      return;
    }
    Coordinate newXY = new Coordinate(longitude, latitude);
    // The comparison uses the last accepted fix; rejected fixes do not move the reference point.
    if (!isSignificantMove(state.coordinate, newXY, distanceThreshold)) {
      return;
    }
    
    EnvironmentStateMachine machine = EnvironmentStateMachine.getInstance();

    Integer countryCodeNew = CountryUtils.lookupCountryCode(newXY, borderData);
    // When country code is changed, update the accident help button
    if (isCountryChanged(state.countryCode, countryCodeNew)) {
      machine.reportEvent(context, EnvironmentStateEvent.UPDATE_ACCIDENT_HELP_BUTTON);
    }
    // Update country state
    state.countryCode = countryCodeNew;
    // A position fix supersedes the provider country, so the ISO code is cleared.
    state.countryIso = null;
    state.coordinate = newXY;
    // Stores the fix inaccuracy, not the border distance, which is kept in lastDistance.
    state.distance = Double.valueOf(inaccuracy);

    // check national position
    long overallState = machine.getOverallState();
    boolean environmentWasNationalPosition = EnvironmentStateEvent.matches(overallState, EnvironmentStateEvent.NATIONAL_POSITION);
    boolean environmentWasInternationalPosition = EnvironmentStateEvent.matches(overallState, EnvironmentStateEvent.INTERNATIONAL_POSITION);
    // If neither flag is set, no position has been reported yet, so the first result is reported
    // unconditionally.
    boolean environmentInitialized = environmentWasNationalPosition || environmentWasInternationalPosition;

    boolean isGerman = CountryUtils.isGermanCode(state.countryCode);

    if (!environmentInitialized) {
      if(isGerman) {
        machine.reportEvent(context, EnvironmentStateEvent.NATIONAL_POSITION);
        // Marked national so the block below does not restart updates for a first German fix.
        environmentWasNationalPosition = true;
      } else {
        machine.reportEvent(context, EnvironmentStateEvent.INTERNATIONAL_POSITION);
      }
    } else {
      EnvironmentStateEvent stateChangeEvent = getStateChangeEvent(environmentWasNationalPosition, isGerman);
      if (stateChangeEvent != null) {
        machine.reportEvent(context, stateChangeEvent);
      }
    }

    // Skipped while the state was already national, so inside Germany the request is not rebuilt
    // on every fix.
    if (!environmentWasNationalPosition) {
      if (!isGerman) { // foreign country => update distance to the border
        updateLocationWatch();
      }
      else {
        // Germany: update every 5 seconds without minimum distance
        AbstractLocationGuardian environment = AppInitializer.getInstance().getEnvironment();
        // Resets the threshold so that the significant-move check uses 50 m again.
        distanceThreshold = 100d;
        startLocationUpdates(environment, 5000L, 0L);
      }
    }
  }

  public void setBorderData(SparseArray borderData) {
    this.borderData = borderData;
    // An empty array counts as no data and keeps onLocationChanged inactive.
    this.hasBorderData = (this.borderData != null && this.borderData.size() != 0);
  }

  public double getLastDistance() {
    return lastDistance;
  }

  public void onProviderChanged(Context context) {
    String countryIso = CountryUtils.getProviderCountryIso(context);
    // A missing or empty provider country leaves the state and environment unchanged.
    if (countryIso == null || countryIso.isEmpty()) {
      Logger.verbose(tag, "Provider country iso is null or empty.");
      return;
    }
    // The national/international event is reported even for countries outside the configured list.
    notifyCountryState(context, countryIso);
    // Requires initSupportedCountries to have run first; foreignCountries is null before that.
    if (foreignCountries.contains(countryIso)) {
      state.countryIso = countryIso;
    } else {
      state.countryIso = null;
    }
    // The provider result replaces any position-based code until the next accepted fix.
    state.countryCode = null;
    // Update the accident help button, if connection changed
    EnvironmentStateMachine machine = EnvironmentStateMachine.getInstance();
    machine.reportEvent(context, EnvironmentStateEvent.UPDATE_ACCIDENT_HELP_BUTTON);
    Logger.verbose(tag, "New provider country iso: " + countryIso);
  }

  /**
   * Threshold (meters) - for location update distance (e.g. border aware)
   */
  public double getDistanceThreshold() {
    return distanceThreshold;
  }

  public Coordinate getLastCoordinate() {
    return lastCoordinate;
  }

  public SparseArray getBorderData() {
    return this.borderData;
  }
  
  /**
   * Check if there is valid CountryInfo
   * 
   * @return true, if there is valid CountryInfo from provider and/or the location service
   */
  public boolean hasCountryState() {
    return state.countryCode != null || state.countryIso != null;
  }
  
  public void updateLocationWatch() {
    AppInitializer app = AppInitializer.getInstance();
    AbstractLocationGuardian environment = app.getEnvironment();
    
    // Uses the last accepted coordinate, so state must be updated before this call.
    Pair distance = computeBorderDistance(state.countryCode, state.coordinate);
    // lastDistance and lastCoordinate are set only here.
    lastDistance = (Double) distance.first;
    lastCoordinate = (Coordinate) distance.second;

    // Example: a border 5000 m away gives a 2500 m update distance, and moves of 1250 m or less
    // are then ignored.
    distanceThreshold = computeUpdateDistance((double) distance.first);
    // A time of 0 leaves the distance as the only trigger for updates.
    startLocationUpdates(environment, 0L, (long) distanceThreshold);
  }
}
