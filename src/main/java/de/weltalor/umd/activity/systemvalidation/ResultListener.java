/*
 * Callback the owning activity implements to learn each new test result.
 */
package de.weltalor.umd.activity.systemvalidation;

public interface ResultListener {

  public void onResultChanged(final ISystemTest test);
}
