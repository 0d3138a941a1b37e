package de.weltalor.umd.ble;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Arrays;

import de.weltalor.umd.accessory.protocol.MQTTConstants.MessageType;
import de.weltalor.umd.accessory.protocol.ProtocolMessage;
import de.weltalor.umd.accessory.sensor.AccessoryCommunicationManager;
import de.weltalor.umd.activity.helper.ActivityHelper;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.layer.model.database.account.AccountDaoImpl;
import de.weltalor.umd.layer.model.database.account.AccountState;
import de.weltalor.umd.layer.model.database.account.AccountType;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.ByteUtils;
import sensor.SensorStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SensorStandInTmpTest {
	private SensorStandIn sensor;

	@After
	public void tearDown() {
		try { AccessoryCommunicationManager.getInstance().disconnect(); } catch (NullPointerException e) { }
		if (sensor != null) sensor.close();
	}

	private Application setUp(String plate) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		long sid = new AccountDaoImpl().insertAccount(new Account(0L, null, "100200", AccountType.MAIN_USER,
				plate, null, 0L, AccountState.ACTIVE));
		ServiceLocator.INSTANCE.getData().setActiveAccountSID(sid);
		return app;
	}

	private void dump() {
		for (ProtocolMessage m : sensor.getReceived()) System.out.println("TMP received " + m);
	}

	@Test
	public void plateUpdate() throws Exception {
		Application app = setUp("B-AB123");
		sensor = new SensorStandIn("C0:FF:EE:00:00:02", null);
		sensor.advertise();
		AccessoryCommunicationManager.getInstance().startCommunication(app);
		ProtocolMessage third = sensor.awaitReceived(MessageType.CONNECT, 3, 40000);
		dump();
		assertNotNull(third);
		assertEquals(0x0e63, sensor.getPlateMajor());
		assertEquals(0x3f4e, sensor.getPlateMinor());
	}

	@Test
	public void flash() throws Exception {
		Application app = setUp("B-AB123");
		ServiceLocator.INSTANCE.getData().setSensorFirmwareMajorVersion(10);
		sensor = new SensorStandIn("C0:FF:EE:00:00:03", "B-AB123").flash(0, 0, 10, 0);
		sensor.advertise();
		AccessoryCommunicationManager.getInstance().startCommunication(app);
		for (int i = 0; i < 300 && !EnvironmentStateEvent.matches(EnvironmentStateMachine.getInstance().getState(),
				EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_FINISHED); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		dump();
		byte[] image = ByteUtils.readAll(ActivityHelper.openFlashableResource(app, 0));
		System.out.println("TMP flashed " + sensor.getFlashedImage().length + " of " + image.length);
		assertArrayEquals(image, sensor.getFlashedImage());
		System.out.println("TMP finished=" + EnvironmentStateEvent.matches(EnvironmentStateMachine.getInstance().getState(),
				EnvironmentStateEvent.SENSOR_FIRMWARE_UPDATE_FINISHED));
		sensor.sendCrash(120, 3);
		Thread.sleep(500);
	}
}
