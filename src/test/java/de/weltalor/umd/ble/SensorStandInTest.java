package de.weltalor.umd.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import de.weltalor.umd.accessory.protocol.MQTTConstants.MessageType;
import de.weltalor.umd.accessory.protocol.ProtocolMessage;
import de.weltalor.umd.accessory.sensor.AccessoryCommunicationManager;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.core.domain.sensor.ble.scanner.BleSensorConnector;
import de.weltalor.umd.data.db.UmdDbAdapter;
import de.weltalor.umd.data.db.UmdDbDataAccessHelper;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.layer.model.database.account.AccountDaoImpl;
import de.weltalor.umd.layer.model.database.account.AccountState;
import de.weltalor.umd.layer.model.database.account.AccountType;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import sensor.SensorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own sensor connector finds the sensor stand-in by the account's licence plate (iBeacon
 * major/minor), connects over the shadowed GATT, and the protocol session reaches CONNACK: the sensor
 * is stored for the account and the watchdog pings are answered.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorStandInTest {

	private static final String ADDRESS = "C0:FF:EE:00:00:01";

	private SensorStandIn sensor;

	/** The app's singletons outlive a test: start from a fresh database handle and state. */
	@Before
	public void freshProcess() {
		ReflectionHelpers.setStaticField(UmdDbAdapter.class, "instance", null);
		ReflectionHelpers.setStaticField(EnvironmentStateMachine.class, "overallState", 0L);
	}

	@After
	public void tearDown() {
		try {
			AccessoryCommunicationManager.getInstance().disconnect();
		} catch (NullPointerException e) {
			// the teardown ends by deactivating the location environment, which only the app's start creates
		}
		Map<?, ?> observers = ReflectionHelpers.getField(EnvironmentStateMachine.getInstance(), "observers");
		for (Object observer : observers.keySet().toArray()) {
			if (observer instanceof BleSensorConnector) {
				observers.remove(observer);
				ReflectionHelpers.<Handler>getField(observer, "handler").getLooper().quitSafely();
			}
		}
		if (sensor != null) {
			sensor.close();
		}
	}

	@Test
	public void scannerFindsSensorByPlateAndSessionStoresIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		long sid = new AccountDaoImpl().insertAccount(new Account(0L, null, "100200", AccountType.MAIN_USER,
				"B-AB123", null, 0L, AccountState.ACTIVE));
		ServiceLocator.INSTANCE.getData().setActiveAccountSID(sid);
		ServiceLocator.INSTANCE.getData().saveAccount(sid, "100200", "token-1", "123456", 0L);

		sensor = new SensorStandIn(ADDRESS, "B-AB123");
		sensor.advertise();
		AccessoryCommunicationManager.getInstance().startCommunication(app);

		ProtocolMessage connect = sensor.awaitReceived(MessageType.CONNECT, 1, 20000);
		assertNotNull("app sent no CONNECT", connect);
		assertEquals(1, connect.getVariableHeader().getInt("connectionMode"));
		assertEquals("100200", connect.getVariableHeader().getString("accountAlias"));

		for (int i = 0; i < 200 && !EnvironmentStateEvent.matches(EnvironmentStateMachine.getInstance().getState(),
				EnvironmentStateEvent.SENSOR_CONNECTED); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("SENSOR_CONNECTED", EnvironmentStateEvent.matches(EnvironmentStateMachine.getInstance().getState(),
				EnvironmentStateEvent.SENSOR_CONNECTED));
		assertNotNull("sensor stored", UmdDbDataAccessHelper.findSensorDataByCode(app, ADDRESS));

		// firmware 9.5: the sensor's watchdog ping (every 2 s) is answered by the app
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotNull("app answered no PING", sensor.awaitReceived(MessageType.PING, 1, 5000));
	}
}
