package de.weltalor.umd.activity.systemvalidation;

import android.app.Activity;

import de.weltalor.umd.R;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.vo.ViewValue;

/**
 * SystemTester to check, whether the sensor is connected or not.<br>
 * The sensor connection is checked based on the connection state which is received from the {@link EnvironmentStateMachine}.<br>
 * <br>
 * The Test is marked as {@link #isEnabled()}=false.
 */
public class SensorConnectionTest extends AbstractSystemTest {

    /**
     * Constructor, which requires the overall activity and the view configuration for display of the result.
     */
    public SensorConnectionTest(Activity ctx, ViewValue settings) {
        // The activity is held through activityRef, so the text getters below return null once it
        // is gone.
        super(ctx, settings);
    }

    /**
     * Returns the display text for an unsuccessful test operation.
     *
     * @return display text
     */
    @Override
    protected String getFailureText() {
        String failureText = null;

        // Null when the activity has already been released; the caller then gets null instead of a
        // text.
        Activity act = activityRef.get();
        if (act != null) {
            failureText = act.getResources().getString(R.string.system_validation_sensor_disconnected);
        }
        return failureText;
    }

    /**
     * Returns the text for a successful result.
     *
     * @return display text
     */
    @Override
    protected String getValidText() {
        String posText = null;

        Activity act = activityRef.get();
        if (act != null) {
            posText = act.getResources().getString(R.string.system_validation_sensor_connected);
        }
        return posText;
    }

    /**
     * Reveals, whether the requested sensor is connected via Bluetooth or not.
     *
     * @return VALID if connected, otherwise INVALID
     */
    @Override
    protected SystemValidationResult evaluate() {
        // Starts as INVALID so that an exception from the state lookup is logged and reported as a
        // failed test, not rethrown.
        SystemValidationResult result = SystemValidationResult.INVALID;

        try {

            boolean isSensorConnected = isSensorConnected();

            if (isSensorConnected) {
                result = SystemValidationResult.VALID;
            } else {
                result = SystemValidationResult.INVALID;
            }

        } catch (Exception ex) {
            Logger.errorWithThrowable("TestBlueToothSensorConnection", ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Returns whether the sensor is connected or not.
     *
     * @return true, if connected
     */
    protected boolean isSensorConnected() {
        // Reads only the current combined state of the state machine; nothing is queried from the
        // sensor itself.
        long overallState = EnvironmentStateMachine.getInstance().getOverallState();
        boolean sensorConnectedState = EnvironmentStateEvent.matches(overallState, EnvironmentStateEvent.SENSOR_CONNECTED);
        return sensorConnectedState;
    }

    /**
     * The test is not enabled.
     *
     * @return false
     */
    @Override
    public boolean isEnabled() {
        // Returns false unconditionally, whatever the sensor state.
        return false;
    }

    /**
     * Returns the name of the test.
     *
     * @return TestBlueToothSensorConnection
     */
    @Override
    public String getTestName() {
        return "TestBlueToothSensorConnection";
    }
}
