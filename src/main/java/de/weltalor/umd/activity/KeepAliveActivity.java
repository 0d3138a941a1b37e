package de.weltalor.umd.activity;

import android.app.Activity;
import android.os.Bundle;

import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.util.Logger;

/**
 * Started by SensorBackgroundService.onTaskRemoved when the user swipes the app's task away. It
 * opens a new task for a moment so the process is running in the foreground again, makes sure the
 * sensor service is (still) started and closes itself without showing anything.
 */
public class KeepAliveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("KeepAliveActivity", "Task removed, keeping the sensor service alive");
        // Does nothing if the service already runs in this process; starts it again after the
        // process was restarted.
        AppInitializer.getInstance().startSensorService(getApplicationContext());
        finish();
    }
}
