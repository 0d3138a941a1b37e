/*
 * Shows or hides an additional alert layer depending on location conditions. evaluate reports
 * INVALID when the environment state is LIMITED and GPS, network location and the Google location
 * setting are all on. For that result, building the failure text makes the layer visible with a
 * GPS alert; VALID hides it. No icon is drawn.
 */
package de.weltalor.umd.activity.systemvalidation;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.helper.AndroidHelper;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateReporter;
import de.weltalor.umd.statehandler.EnvironmentStateType;
import de.weltalor.umd.vo.ViewValue;

public class AdditionalContentTest extends AbstractSystemTest {

  /**
   * Fetched once in the constructor; a null manager makes every provider count as disabled.
   */
  private LocationManager locationManager;
  private final EnvironmentStateReporter stateProvider;
  /**
   * Set by evaluate and read by getFailureText, which runs later in the same run call.
   */
  private boolean locationAvailable = false;

  /**
   * The settings value holds the id of the layer view; visibility changes only while the activity
   * is alive and that id is set.
   */
  private void setViewVisibility(int visibility) {
    Activity context = null;
    if ((activityRef != null) && (activityRef.get() != null)) {
      context = activityRef.get();
    }
    if ((getSettings() != null) && (getSettings().getValue() != null) && (context != null)) {
      activityRef.get().findViewById(getSettings().getValue()).setVisibility(visibility);
    }
  }

  private boolean isProviderEnabled(String provider) {
    boolean result = false;
    if ((provider != null) && (locationManager != null)) {
      result = locationManager.isProviderEnabled(provider);
    }
    return result;
  }

  @Override
  protected String getFailureText() {
    // Showing the layer is a side effect of building the text; showResultText calls this only for
    // INVALID.
    setViewVisibility(View.VISIBLE);
    StringBuilder failureInfo = new StringBuilder();
    Context context = null;
    if ((activityRef != null) && (activityRef.get() != null)) {
      context = activityRef.get().getApplicationContext();
    }
    if ((context != null) && locationAvailable) {
      failureInfo.append(context.getString(R.string.system_validation_temporary_gps_alert));
    }
    return failureInfo.toString();
  }

  @Override
  protected String getValidText() {
    setViewVisibility(View.GONE);
    return null;
  }

  @Override
  protected SystemValidationResult evaluate() {
    locationAvailable = isLocationAvailable();
    return locationAvailable ? ISystemTest.SystemValidationResult.INVALID : ISystemTest.SystemValidationResult.VALID;
  }

  protected boolean isLocationAvailable() {
    boolean available = true;
    EnvironmentStateType type = EnvironmentStateMachine.stateFromFlags(stateProvider.getOverallState());
    // Any state other than LIMITED yields false and therefore VALID.
    if (type == EnvironmentStateType.LIMITED) {
      boolean locationAccessible = isProviderEnabled("gps") && isProviderEnabled("network");
      Boolean googleAccess = AndroidHelper.getGoogleLocationSetting((Context) activityRef.get());
      if (googleAccess != null) {
        googleAccess = googleAccess.booleanValue();
      } else {
        // A null Google location setting counts as off.
        googleAccess = Boolean.FALSE;
      }
      available = locationAccessible && googleAccess;
    } else {
      available = false;
    }

    return available;
  }

  public AdditionalContentTest(Activity activity, ViewValue settings, EnvironmentStateReporter stateProvider) {
    super(activity, settings);
    locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    this.stateProvider = stateProvider;
  }

  public AdditionalContentTest(Activity activity, ViewValue settings) {
    this(activity, settings, EnvironmentStateMachine.getInstance());
  }

  @Override
  public String getTestName() {
    return "VerifyAdditionalContent";
  }

  /**
   * The empty override keeps the base class from drawing an icon for this test.
   */
  @Override
  protected void showResultIcon(final boolean testResult) {
    // no icon
  }
}
