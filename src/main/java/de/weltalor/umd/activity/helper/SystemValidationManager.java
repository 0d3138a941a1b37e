/*
 * Builds and runs the system checks shown on a validation screen, keeping them in three groups
 * keyed by test name: blocking tests, ordinary system tests and version tests. initialize must be
 * called first. It reads the launching intent and either creates every test, each bound to a
 * TextView looked up in the activity, or leaves all groups empty when the "disableTests" extra is
 * true. Callers then poll isBlockingClear and getPendingTests, which run tests as a side effect.
 * They pass finished tests to recordResult, which tracks only the ordinary system tests and
 * reports true once all of them have passed.
 */
package de.weltalor.umd.activity.helper;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.systemvalidation.AbstractSystemTest;
import de.weltalor.umd.activity.systemvalidation.AccountStateTest;
import de.weltalor.umd.activity.systemvalidation.AdditionalContentTest;
import de.weltalor.umd.activity.systemvalidation.AirplaneModeTest;
import de.weltalor.umd.activity.systemvalidation.AppVersionTest;
import de.weltalor.umd.activity.systemvalidation.BluetoothSystemTest;
import de.weltalor.umd.activity.systemvalidation.ForeignCountryTest;
import de.weltalor.umd.activity.systemvalidation.GoogleLocationAccessTest;
import de.weltalor.umd.activity.systemvalidation.ISystemTest;
import de.weltalor.umd.activity.systemvalidation.LocationSystemTest;
import de.weltalor.umd.activity.systemvalidation.MobileNetworkTest;
import de.weltalor.umd.activity.systemvalidation.PhoneNumberVerifiedTest;
import de.weltalor.umd.activity.systemvalidation.SensorConnectionTest;
import de.weltalor.umd.activity.systemvalidation.SensorVersionTest;
import de.weltalor.umd.activity.systemvalidation.SimCardStateTest;
import de.weltalor.umd.vo.ViewValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SystemValidationManager {

  /**
   * Ordinary system tests keyed by test name; the same keys seed testResults, so only these tests
   * count towards recordResult.
   */
  private Map systemTests;

  /**
   * Tests that must all pass before getPendingTests runs the ordinary and version groups at all.
   */
  private Map blockingTests;

  /**
   * Update checks; getPendingTests runs them together with systemTests, but they never enter
   * testResults.
   */
  private Map versionTests;

  //  Test name as key and current state as boolean value
  private Map testResults;

  /**
   * Runs every test in the group and returns those that ended not valid while enabled and
   * blocking. A null group or null entry adds nothing, so the list is never null. Because run() is
   * called here, each query re-evaluates the tests, redraws their views and notifies the activity.
   * The order follows HashMap iteration and is not fixed. Example: an AppVersionTest that reports
   * UPDATE_REQUIRED is not VALID, and it is enabled and blocking by default, so it is returned.
   */
  private List collectFailedTests(Map testset) {
    List result = new ArrayList();
    if (testset != null) {
      for (Map.Entry curEntry : (Set<Map.Entry>) testset.entrySet()) {
        AbstractSystemTest test = (AbstractSystemTest) curEntry.getValue();
        if (test != null) {
          test.run();
          if (!test.isValid() && test.isEnabled() && test.isBlocking()) {
            result.add(test);
          }
        }
      }
    }
    return result;
  }

  /**
   * create all essential system tests
   */
  private Map createSystemTests(Activity context) {
    // Keys must equal each test's getTestName(), because recordResult looks results up by that
    // name in testResults, which is seeded from these keys; for example "TestAccountState" and
    // "VerifyAdditionalContent" match their classes. Every settings factory returns null for a
    // null activity, which the test constructors reject.
    Map result = new HashMap();
    // System test
    result.put("TestPhoneNumberVerified", new PhoneNumberVerifiedTest(context, createPhoneNumberSettings(context)));
    result.put("TestAccountState", new AccountStateTest(context, createAccountStateSettings(context)));
    result.put("TestForeignCountryDetection", new ForeignCountryTest(context, createForeignCountrySettings(context)));
    result.put("TestBlueToothSystem", new BluetoothSystemTest(context, createBluetoothSettings(context)));
    result.put("TestLocationSystem", new LocationSystemTest(context, createLocationSettings(context)));
    result.put("TestGoogleLocationAccess", new GoogleLocationAccessTest(context, createLocationAccessSettings(context)));
    result.put("TestSimCardState", new SimCardStateTest(context, createSimSettings(context)));
    result.put("TestMobileNetwork", new MobileNetworkTest(context, createMobileDataSettings(context)));
    result.put("TestBlueToothSensorConnection", new SensorConnectionTest(context, createSensorConnectionSettings(context)));
    result.put("VerifyAdditionalContent", new AdditionalContentTest(context, createAdditionalContentSettings(context)));
    return result;
  }

  /**
   * create the matrix system test name vs. test result and mark the not relevant tests
   *
   * @return result
   */
  private Map createInitialResults() {
    // Each enabled system test gets one entry, and all entries start FALSE, so recordResult can
    // only report completion after each of them has been recorded valid; disabled tests are left
    // out and never hold it back.
    Map result = new HashMap();
    if (systemTests != null) {
      for (Map.Entry curEntry : (Set<Map.Entry>) systemTests.entrySet()) {
        if (curEntry != null && curEntry.getValue() != null && ((AbstractSystemTest) curEntry.getValue()).isEnabled()) {
          result.put(curEntry.getKey(), Boolean.FALSE);
        }
      }
    }
    return result;
  }

  /**
   * create all essential blocking system tests
   */
  private Map createBlockingTests(Activity context) {
    Map result = new HashMap();
    // The airplane mode test is the only blocking test; it is not in testResults, so recordResult
    // returns false for it.
    result.put("TestAirplaneModeSystem", new AirplaneModeTest(context, createAirplaneModeSettings(context)));
    return result;
  }

  /**
   * create all version tests (maybe not blocking, but press the user to update)
   */
  private Map createVersionTests(Activity context) {
    Map result = new HashMap();
    // UPDATE_REQUIRED is not VALID, so an available app update keeps the app version test among
    // the pending tests.
    result.put("TestAppVersion", new AppVersionTest(context, createAppVersionSettings(context)));
    result.put("TestSensorVersion", new SensorVersionTest(context, createFirmwareVersionSettings(context)));
    return result;
  }


  /**
   * has every blocking test a valid result?
   *
   * @return allDone
   */
  public boolean isBlockingClear() {
    // Runs the blocking tests now; an empty group, as after initialize with tests disabled, counts
    // as clear.
    List failedTests = collectFailedTests(blockingTests);
    return failedTests != null && failedTests.size() == 0;
  }

  /**
   * record the final status of test
   *
   * @param test
   */
  public boolean recordResult(ISystemTest test) {
    // Starts false, so a null, disabled or unknown test returns false without scanning; initialize
    // must have run, since testResults is null before it.
    boolean allDone = false;
    if (test != null && test.isEnabled() && testResults.containsKey(test.getTestName())) {
      allDone = test.isValid();
      testResults.put(test.getTestName(), allDone);
    }
    // The scan runs only while allDone is true and stops at the first entry that is not TRUE.
    // Example: with {A=false, B=true}, recording a valid A stores true, both entries read TRUE and
    // the result is true; with {A=false, B=false} the scan reaches B and returns false.
    for (Iterator it = testResults.entrySet().iterator(); it.hasNext() && allDone; ) {
      Map.Entry result = (Map.Entry) it.next();
      if (result != null && ((Boolean) result.getValue())) {
        allDone = true;
      } else {
        allDone = false;
      }

    }
    return allDone;
  }

  /**
   * @return the systemTests
   */
  public Map getSystemTests() {
    return systemTests;
  }

  /**
   * Each create*Settings method wraps one TextView from the activity's current layout in a
   * ViewValue. findViewById returns null when the id is absent, so tests check getView() before
   * drawing.
   */
  public ViewValue createAccountStateSettings(Activity context) {
    ViewValue result = null;
    if (context != null) {
      ViewValue.ViewValueBuilder builder = new ViewValue.ViewValueBuilder();
      builder.setView((TextView) context.findViewById(R.id.system_validation_account_state_context));
      result = builder.build();
    }
    return result;
  }

  /**
   * @return the blockingTests
   */
  public Map getBlockingTests() {
    return blockingTests;
  }

  public ViewValue createAirplaneModeSettings(Activity context) {
    ViewValue result = null;
    if (context != null) {
      ViewValue.ViewValueBuilder builder = new ViewValue.ViewValueBuilder();
      builder.setView((TextView) context.findViewById(R.id.system_validation_airplane_mode_context));
      result = builder.build();
    }
    return result;
  }

  /**
   * @return the versionTests
   */
  public Map getVersionTests() {
    return versionTests;
  }

  public ViewValue createBluetoothSettings(Activity context) {
    ViewValue result = null;
    if (context != null) {
      ViewValue.ViewValueBuilder builder = new ViewValue.ViewValueBuilder();
      builder.setView((TextView) context.findViewById(R.id.system_validation_bluetooth_context));
      result = builder.build();
    }
    return result;
  }

  /**
   * @return the failedTests
   */
  public List getPendingTests() {
    // Blocking failures take priority: if any blocking test fails, only those are returned and the
    // other groups are not run. Otherwise the failures of the system and version tests are joined
    // into one list. This also works before initialize, because collectFailedTests accepts null
    // groups.
    List result = collectFailedTests(blockingTests);
    if (result.size() == 0) {
      result = collectFailedTests(systemTests);
      result.addAll(collectFailedTests(versionTests));
    }
    return result;
  }

  public ViewValue createSensorConnectionSettings(Activity context) {
    ViewValue result = null;
    if (context != null) {
      ViewValue.ViewValueBuilder builder = new ViewValue.ViewValueBuilder();
      builder.setView((TextView) context.findViewById(R.id.system_validation_sensor_connection_context));
      result = builder.build();
    }
    return result;
  }

  public ViewValue createForeignCountrySettings(Activity context) {
    ViewValue result = null;
    if (context != null) {
      ViewValue.ViewValueBuilder builder = new ViewValue.ViewValueBuilder();
      builder.setView((TextView) context.findViewById(R.id.system_validation_foreign_country_context));
      result = builder.build();
    }
    return result;
  }

  public ViewValue createLocationAccessSettings(Activity context) {
    ViewValue result = null;
    if (context != null) {
      ViewValue.ViewValueBuilder builder = new ViewValue.ViewValueBuilder();
      builder.setView((TextView) context.findViewById(R.id.system_validation_location_access_context));
      result = builder.build();
    }
    return result;
  }

  public ViewValue createLocationSettings(Activity context) {
    ViewValue result = null;
    if (context != null) {
      ViewValue.ViewValueBuilder builder = new ViewValue.ViewValueBuilder();
      builder.setView((TextView) context.findViewById(R.id.system_validation_location_context));
      result = builder.build();
    }
    return result;
  }

  public ViewValue createMobileDataSettings(Activity context) {
    ViewValue result = null;
    if (context != null) {
      ViewValue.ViewValueBuilder builder = new ViewValue.ViewValueBuilder();
      builder.setView((TextView) context.findViewById(R.id.system_validation_mobiledata_context));
      result = builder.build();
    }
    return result;
  }

  public ViewValue createPhoneNumberSettings(Activity context) {
    ViewValue result = null;
    if (context != null) {
      ViewValue.ViewValueBuilder builder = new ViewValue.ViewValueBuilder();
      builder.setView((TextView) context.findViewById(R.id.system_validation_phone_number_verified_context));
      result = builder.build();
    }
    return result;
  }

  public ViewValue createSimSettings(Activity context) {
    ViewValue result = null;
    if (context != null) {
      ViewValue.ViewValueBuilder builder = new ViewValue.ViewValueBuilder();
      builder.setView((TextView) context.findViewById(R.id.system_validation_sim_context));
      result = builder.build();
    }
    return result;
  }

  public ViewValue createAdditionalContentSettings(Activity context) {
    ViewValue result = null;
    if (context != null) {
      ViewValue.ViewValueBuilder builder = new ViewValue.ViewValueBuilder();
      // This text goes to a temporary alert view rather than a system_validation_* row like the
      // other factories use.
      builder.setView((TextView) context.findViewById(R.id.temporary_alert_information));
      // The value holds the id of a second view, which AdditionalContentTest shows or hides with
      // setVisibility depending on its result.
      builder.setValue(R.id.additional_alert_layer_id);
      result = builder.build();
    }
    return result;
  }

  public ViewValue createAppVersionSettings(Activity context) {
    ViewValue result = null;
    if (context != null) {
      ViewValue.ViewValueBuilder builder = new ViewValue.ViewValueBuilder();
      // The app version row is later restyled and made clickable by AppVersionTest instead of
      // receiving an icon.
      builder.setView((TextView) context.findViewById(R.id.system_validation_app_version_info));
      result = builder.build();
    }
    return result;
  }

  public ViewValue createFirmwareVersionSettings(Activity context) {
    ViewValue result = null;
    if (context != null) {
      ViewValue.ViewValueBuilder builder = new ViewValue.ViewValueBuilder();
      builder.setView((TextView) context.findViewById(R.id.system_validation_firmware_version_info));
      result = builder.build();
    }
    return result;
  }

  /**
   * create system test manager
   *
   * @throws IllegalArgumentException if context is null
   */
  public void initialize(Activity context) {
    // A null activity throws IllegalArgumentException, because every test needs the activity for
    // its views and resources.
    if (context != null) {
      Intent parentIntent = context.getIntent();
      // The flag comes from the intent that started the activity; a missing intent, missing extras
      // or absent key all leave tests enabled.
      boolean disableTests = parentIntent != null && parentIntent.getExtras() != null && parentIntent.getExtras().getBoolean("disableTests");
      if (!disableTests) {
        versionTests = createVersionTests(context);
        blockingTests = createBlockingTests(context);
        systemTests = createSystemTests(context);
        // Must follow createSystemTests, because it reads systemTests to seed the results.
        testResults = createInitialResults();
      } else {
        // Empty maps rather than null: isBlockingClear then returns true, getPendingTests returns
        // an empty list and recordResult always returns false.
        versionTests = new HashMap();
        blockingTests = new HashMap();
        systemTests = new HashMap();
        testResults = new HashMap();
      }
    } else {
      throw new IllegalArgumentException("Illegal system validation context: <null>");
    }
  }
}
