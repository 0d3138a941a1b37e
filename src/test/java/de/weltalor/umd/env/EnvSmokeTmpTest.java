package de.weltalor.umd.env;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.layer.app.UMDApplication;
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnvSmokeTmpTest {
	@Rule public Backend backend = new Backend("100200:123456");

	@Test
	public void smoke() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Fixtures.activatedAccount(backend.standIn, "100200", "B-AB 123");
		{android.database.Cursor c0 = de.weltalor.umd.core.ServiceLocator.INSTANCE.getData().getDatabase().getOpenHelper().getReadableDatabase().query("SELECT Sid, State FROM Account");
		while (c0.moveToNext()) System.out.println("SMOKE row0 " + c0.getLong(0) + " " + c0.getInt(1));}
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppInitializer.getInstance().initialize(app);
		long until = System.currentTimeMillis() + 15000;
		while (!UMDApplication.Companion.isInitialized() && System.currentTimeMillis() < until) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("SMOKE init=" + UMDApplication.Companion.isInitialized() + " flags=" + Long.toBinaryString(EnvironmentStateMachine.getInstance().getOverallState()) + " state=" + EnvironmentStateMachine.getCurrentState());
		de.weltalor.umd.data.db.event.UserAccount ua = de.weltalor.umd.account.AccountManager.getInstance().getAccount(app);
		System.out.println("SMOKE acct=" + ua + " st=" + (ua == null ? null : ua.getStatus()) + " sid=" + de.weltalor.umd.core.ServiceLocator.INSTANCE.getData().getActiveAccountSID());
		android.database.Cursor c = de.weltalor.umd.core.ServiceLocator.INSTANCE.getData().getDatabase().getOpenHelper().getReadableDatabase().query("SELECT Sid, State FROM Account");
		while (c.moveToNext()) System.out.println("SMOKE row " + c.getLong(0) + " " + c.getInt(1));
		if (true) return;
		OverviewActivity a = Robolectric.buildActivity(OverviewActivity.class).setup().get();
		System.out.println("SMOKE title=" + ((TextView) a.findViewById(R.id.system_activation_state_text)).getText());
	}
}
