/*
 * Reports UPDATE_REQUIRED when ActivityHelper.isUpdateAvailable says so, otherwise VALID. It never
 * returns INVALID, so the base showResultText never uses its null failure text. Instead of drawing
 * an icon, updateView restyles the text row, which is highlighted and clickable only when an
 * update is required.
 */
package de.weltalor.umd.activity.systemvalidation;

import android.app.Activity;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.helper.ActivityHelper;
import de.weltalor.umd.vo.ViewValue;

/**
 * Check the current version of app. Implements updating the user about new
 * upcoming app information.
 */
public class AppVersionTest extends AbstractSystemTest {

  @Override
  protected void updateView(final SystemValidationResult testResult) {
    final Activity activity = activityRef.get();
    if (settings.getView() != null && activity != null) {
      if (testResult == SystemValidationResult.UPDATE_REQUIRED) {
        settings.getView().setTextAppearance(activity.getApplicationContext(), R.style.text_clickable_highlight);
        settings.getView().setClickable(true);
      } else {
        settings.getView().setTextAppearance(activity.getApplicationContext(), R.style.text_not_clickable_gray);
        settings.getView().setClickable(false);
      }
    }
    if (settings.getView() != null) {
      showResultText(testResult);
    }
  }

  @Override
  protected String getUpdateRequiredText() {
    String updaterequiredInfo = null;
    final Activity context = activityRef.get();
    if (context != null) {
      updaterequiredInfo = context.getResources().getString(R.string.system_validation_new_app_version_available);
    }
    return updaterequiredInfo;
  }

  @Override
  protected String getValidText() {
    String validInfo = null;
    final Activity context = activityRef.get();
    if (context != null) {
      validInfo = context.getResources().getString(R.string.system_validation_no_app_version_available);
    }
    return validInfo;
  }

  @Override
  protected String getFailureText() {
    return null;
  }

  @Override
  protected SystemValidationResult evaluate() {
    // Because UPDATE_REQUIRED is not VALID, SystemValidationManager lists this test as pending
    // while an update exists.
    return ActivityHelper.isUpdateAvailable(activityRef.get().getApplicationContext()) ? ISystemTest.SystemValidationResult.UPDATE_REQUIRED : ISystemTest.SystemValidationResult.VALID;
  }

  public AppVersionTest(Activity activity, ViewValue settings) {
    super(activity, settings);
  }

  @Override
  public String getTestName() {
    return "TestAppVersion";
  }
}
