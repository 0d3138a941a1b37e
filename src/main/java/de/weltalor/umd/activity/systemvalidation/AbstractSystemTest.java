/*
 * Base for the validation checks. A subclass supplies evaluate() and its texts, and run() ties
 * them together: it stores the result, notifies the owning activity, then draws an icon and text
 * on the TextView held in the settings. The result is INVESTIGATION until the first run.
 * Subclasses change the display by overriding updateView, showResultIcon or the text getters.
 */
package de.weltalor.umd.activity.systemvalidation;

import android.app.Activity;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.helper.AndroidHelper;
import de.weltalor.umd.vo.ViewValue;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractSystemTest implements ISystemTest {

  /**
   * volatile, so isValid called on another thread sees the latest value written by setResult.
   */
  protected volatile SystemValidationResult result = SystemValidationResult.INVESTIGATION;

  /**
   * Weak, so a test does not keep its activity alive; subclasses must handle get() returning null.
   */
  protected final WeakReference<Activity> activityRef;

  protected final ViewValue settings;

  private Lock lock = new ReentrantLock();

  /**
   * Both arguments are required; either one being null throws IllegalArgumentException.
   */
  public AbstractSystemTest(Activity activity, ViewValue settings) {
    super();
    if (settings != null) {
      if (activity != null) {
        activityRef = new WeakReference<>(activity);
        this.settings = settings;
      } else {
        throw new IllegalArgumentException("Illegal context for system test! Activity: <null>");
      }
    } else {
      throw new IllegalArgumentException("Illegal system test setting: <null>");
    }
  }

  protected ViewValue getSettings() {
    return settings;
  }
  
  public boolean isValid() {
    return result == SystemValidationResult.VALID;
  }
  
  public boolean isEnabled() {
    return true;
  }
  
  /**
   * By default every test is enabled and blocking; SystemValidationManager only lists failed tests
   * that are both.
   */
  public boolean isBlocking() {
    return true;
  }

  public boolean isInformational() {
    return false;
  }
  

  /**
   * Show text representation for current system test.
   *
   * @param testResult result of system test 
   */
  protected void showResultText(SystemValidationResult testResult) {
    // INVESTIGATION matches no branch, so the text keeps its previous content.
    if (testResult == SystemValidationResult.VALID) {
      settings.getView().setText(getValidText());
    } else if (testResult == SystemValidationResult.INVALID) {
      settings.getView().setText(getFailureText());
    } else if (testResult == SystemValidationResult.UNKNOWN) {
      settings.getView().setText(getUnknownText());
    } else if (testResult == SystemValidationResult.UPDATE_REQUIRED) {
      settings.getView().setText(getUpdateRequiredText());
    }
  }
  
  protected String getUnknownText() {
    return "";
  }
  
  protected String getUpdateRequiredText() {
    return "";
  }

  /**
   * An informal message for failed system test.
   *
   * @return details message
   */
  protected abstract String getFailureText();

  /**
   * An informal message for successful system test.
   *
   * @return details message
   */
  protected abstract String getValidText();



  /**
   * Check the system state.
   *
   * @return result of test
   */
  protected abstract SystemValidationResult evaluate();

  /**
   * Visualize result of system test specifying visible icon at current view,
   * based on referenced settings.
   */
  protected void showResultIcon(final boolean testResult) {
    int drawableId = R.drawable.ic_action_accept;
    if (!testResult) {
      drawableId = R.drawable.ic_action_cancel;
    }
    // The tag records which drawable is shown, so the displayed state can be read back from the
    // view.
    settings.getView().setTag(drawableId);
    AndroidHelper.setDrawablesWithBounds(settings.getView(), drawableId, 0, 0, 0);
  }

  protected void updateView(SystemValidationResult testResult) {
    boolean validState = testResult == SystemValidationResult.VALID;
    // No icon is drawn while the result is still INVESTIGATION, but the text step below still
    // runs.
    if ((settings.getView() != null) && (testResult != SystemValidationResult.INVESTIGATION)) {
      showResultIcon(validState);
    }
    if ((settings.getView() != null)) {
      showResultText(testResult);
    }
  }

  protected void setResult(final SystemValidationResult result) {
    // The activity must implement ResultListener, otherwise the cast throws ClassCastException.
    // The listener is called inside the monitor and before the view is redrawn.
    synchronized (this) {
      this.result = result;
      ResultListener listener = (ResultListener) activityRef.get();
      if (listener != null) {
        listener.onResultChanged(this);
      }
    }
  }

  public void run() {
    // The lock stops concurrent run calls from interleaving evaluation, notification and drawing.
    lock.lock();
    try {
      setResult(evaluate());
      if (settings != null) {
        updateView(result);
      }
    } finally {
      lock.unlock();
    }
  }
}
