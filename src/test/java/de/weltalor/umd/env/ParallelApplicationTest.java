/*
 * Shows that a parallel-application broadcast delays the sensor scan only when it comes from
 * another company and carries this phone's device id. The test starts the sensor service and the
 * app and waits for scanning to be active. An observer on DELAY_SENSOR_SCANNING collects each
 * message's data bundle. Two announcements that should be ignored go first, then a matching one,
 * which must give exactly one delay request and set scanning inactive.
 */
package de.weltalor.umd.env;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import de.weltalor.umd.layer.services.core.bluetooth.scan.delay.BluetoothScanDelayType;
import de.weltalor.umd.layer.services.core.bluetooth.scan.delay.ScanDelayRequest;
import de.weltalor.umd.service.SensorBackgroundService;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 46: an app of another company announcing itself on this phone delays the sensor scan. */
@RunWith(RobolectricTestRunner.class)
public class ParallelApplicationTest extends EnvTestBase {

	private static final String DEVICE_ID = "356938035643809";

	private Intent announcement(String companyId) {
		return new Intent("de.weltalor.umd.env.PARALLEL_APPLICATION").putExtra("deviceId", DEVICE_ID)
				.putExtra("typeOfAppNotification", 1).putExtra("tgicCompanyId", companyId);
	}

	@Test
	public void otherCompanysAppDelaysScanning() throws Exception {
		// The phone's id is set to the same value the announcements carry, so only the override on
		// the second broadcast makes its ids differ.
		telephony().setDeviceId(DEVICE_ID);
		// The observer may run on a background thread while the test thread reads the list, so the
		// list has to stand concurrent access.
		List<Bundle> delays = new CopyOnWriteArrayList<>();
		Observer delayWatch = (observable, message) -> delays.add(((Message) message).getData());
		EnvironmentStateMachine.getInstance().addObserver(delayWatch, EnvironmentStateEvent.DELAY_SENSOR_SCANNING);
		Robolectric.buildService(SensorBackgroundService.class).create().startCommand(0, 1);
		initializeApp();
		waitFor(() -> has(EnvironmentStateEvent.SENSOR_SCANNING_ACTIVE));

		// the same company's app, or another phone: nothing
		app.sendBroadcast(announcement("1001"));
		// A second putExtra with the same key replaces the deviceId that announcement() set.
		app.sendBroadcast(announcement("2002").putExtra("deviceId", "000000000000000"));
		waitFor(() -> true);
		// waitFor only drains the main looper, so the sleep gives background threads time before
		// the empty list is taken as proof that nothing came.
		Thread.sleep(300);
		assertTrue(delays.isEmpty());

		app.sendBroadcast(announcement("2002"));
		waitFor(() -> delays.size() == 1 && has(EnvironmentStateEvent.SENSOR_SCANNING_INACTIVE));
		ScanDelayRequest request = (ScanDelayRequest) delays.get(0).getSerializable("scanDelayRequest");
		assertEquals(BluetoothScanDelayType.PARALLEL_RUNNING_APPLICATION, request.getDelayType());
		// 5 * 60 * 1000 = 300000 ms, a five-minute delay.
		assertEquals(5 * 60 * 1000L, request.getDelayMillis());
	}
}
