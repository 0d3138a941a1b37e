package de.weltalor.umd.env;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.weltalor.umd.service.SensorBackgroundService;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.layer.app.ui.overview.SystemStateActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnvSmokeTmpTest extends EnvTestBase {

	@Test
	public void smoke() throws Exception {
		EnvironmentStateMachine.getInstance().addObserver((o, m) -> { System.out.println("SMOKE inactive by"); Thread.dumpStack(); }, de.weltalor.umd.statehandler.EnvironmentStateEvent.CURRENT_USER_IS_INACTIVE, de.weltalor.umd.statehandler.EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE);
		Robolectric.buildService(SensorBackgroundService.class).create().startCommand(0, 1);
		initializeApp();
		System.out.println("SMOKE flags=" + Long.toBinaryString(EnvironmentStateMachine.getInstance().getOverallState()) + " state=" + EnvironmentStateMachine.getCurrentState());
		Notification n = stateNotification();
		System.out.println("SMOKE notif=" + (n == null ? null : shadowOf(n).getContentTitle()));
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		waitFor(() -> true);
		System.out.println("SMOKE flags=" + Long.toBinaryString(EnvironmentStateMachine.getInstance().getOverallState()) + " state=" + EnvironmentStateMachine.getCurrentState());
		n = stateNotification();
		System.out.println("SMOKE notif=" + (n == null ? null : shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText()));
		SystemStateActivity a = Robolectric.buildActivity(SystemStateActivity.class).setup().get();
		System.out.println("SMOKE screen airplane=" + ((android.widget.TextView) a.findViewById(de.weltalor.umd.R.id.system_validation_airplane_mode_context)).getText()
		 + " bt=" + ((android.widget.TextView) a.findViewById(de.weltalor.umd.R.id.system_validation_bluetooth_context)).getText());
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
		waitFor(() -> true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		waitFor(() -> true);
		System.out.println("SMOKE screen airplane=" + ((android.widget.TextView) a.findViewById(de.weltalor.umd.R.id.system_validation_airplane_mode_context)).getText()
		 + " bt=" + ((android.widget.TextView) a.findViewById(de.weltalor.umd.R.id.system_validation_bluetooth_context)).getText());
		System.out.println("SMOKE flags=" + Long.toBinaryString(EnvironmentStateMachine.getInstance().getOverallState()) + " state=" + EnvironmentStateMachine.getCurrentState());
	}
}
