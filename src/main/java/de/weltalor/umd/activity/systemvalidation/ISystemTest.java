package de.weltalor.umd.activity.systemvalidation;

/**
 * Contract shared by every test; the name is the key the manager stores results under.
 */
public interface ISystemTest {


  public boolean isValid();

  /**
   * the name of test
   *
   * @return test name
   */
  public String getTestName();

  /**
   * check it is enabled currently
   *
   * @return is enabled
   */
  public boolean isEnabled();

  /**
   * Values for system validation result.
   *
   */
  public enum SystemValidationResult {

    VALID, INVALID, INVESTIGATION, UNKNOWN, UPDATE_REQUIRED;
  }
}
