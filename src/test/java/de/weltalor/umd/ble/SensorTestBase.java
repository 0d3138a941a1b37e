package de.weltalor.umd.ble;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import de.weltalor.umd.accessory.sensor.AccessoryCommunicationManager;
import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.emergency.EmergencyCallScheduler;
import de.weltalor.umd.layer.app.UMDApplication;
import de.weltalor.umd.service.SensorBackgroundService;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.testing.AppState;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;
import sensor.SensorStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Common start of the sensor tests: the process-wide singletons back at their start values (as in a fresh
 * process), a fully activated account with plate {@link #PLATE}, a phone with Bluetooth, GPS and SIM on, and
 * helpers to run the app's sensor service against sensor stand-ins.
 */
abstract class SensorTestBase {

	static final String ACCOUNT = "100200";
	static final String PLATE = "B-AB 123";
	static final String ADDRESS = "C0:FF:EE:00:00:01";

	@Rule
	public final Backend backend = new Backend(ACCOUNT + ":123456");

	Application app;
	ServiceController<SensorBackgroundService> service;
	private final List<SensorStandIn> sensors = new ArrayList<>();
	/** Threads alive before the test (emergency threads of other tests may still run). */
	private Set<Thread> threadsBefore;

	@Before
	public void freshProcessWithActivatedAccount() throws Exception {
		app = RuntimeEnvironment.getApplication();
		threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
		AppState.reset();
		Fixtures.activatedAccount(backend.standIn, ACCOUNT, PLATE);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	@After
	public void endProcess() throws Exception {
		if (AppInitializer.getInstance().getEnvironment() != null) {
			AccessoryCommunicationManager.getInstance().disconnect();
		}
		// emergency events still running are ended while their backend is up
		EmergencyCallScheduler.getInstance().cleanUp(Long.MAX_VALUE);
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> "EmergencyCallThread".equals(t.getName()) && !threadsBefore.contains(t)));
		AppState.reset();
		for (SensorStandIn sensor : sensors) {
			sensor.close();
		}
	}

	/** A sensor stand-in that is closed after the test. */
	SensorStandIn sensor(String address, String plate) throws Exception {
		SensorStandIn sensor = new SensorStandIn(address, plate);
		sensors.add(sensor);
		return sensor;
	}

	/** The sensor service as Android creates and starts it (job 18), waited for until the app's start has run. */
	void startService() throws Exception {
		service = Robolectric.buildService(SensorBackgroundService.class).create().startCommand(0, 1);
		waitFor(UMDApplication.Companion::isInitialized);
	}

	/** Starts the service with the sensor advertising and waits for the session to reach SENSOR_CONNECTED. */
	SensorStandIn connectedSensor(SensorStandIn sensor) throws Exception {
		sensor.advertise();
		startService();
		waitFor(() -> has(EnvironmentStateEvent.SENSOR_CONNECTED));
		return sensor;
	}

	/** Advances the app's clock in steps the sensor's 2 s pings can follow, running background work between. */
	static void advance(int seconds) throws Exception {
		for (int i = 0; i < seconds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Bounded wait that advances the app's clock by a second per step (for checks the app schedules on its clock). */
	static void waitAdvancing(Callable<Boolean> condition) throws Exception {
		long until = System.currentTimeMillis() + 20000;
		boolean reached;
		while (!(reached = condition.call()) && System.currentTimeMillis() < until) {
			advance(1);
		}
		assertTrue("condition not reached in time", reached);
	}

	static boolean has(EnvironmentStateEvent event) {
		return EnvironmentStateEvent.matches(EnvironmentStateMachine.getInstance().getOverallState(), event);
	}

	/** Bounded wait for work on background threads, running the main looper in between. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long until = System.currentTimeMillis() + 20000;
		shadowOf(Looper.getMainLooper()).idle();
		boolean reached;
		while (!(reached = condition.call()) && System.currentTimeMillis() < until) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("condition not reached in time", reached);
	}
}
