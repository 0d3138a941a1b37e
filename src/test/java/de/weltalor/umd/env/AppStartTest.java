package de.weltalor.umd.env;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.env.country.CountryIdentifier;
import de.weltalor.umd.service.DelayedAppStartService;
import de.weltalor.umd.service.SensorBackgroundService;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19, 44, 45: what the app starts at its initialisation, at boot and after the delayed start. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends EnvTestBase {

	/** Job 19: the state is determined from the phone, the location watch and the border data are set up. */
	@Test
	public void initializationDeterminesTheStateAndSetsUpTheWatch() throws Exception {
		initializeApp();

		for (EnvironmentStateEvent event : new EnvironmentStateEvent[] { EnvironmentStateEvent.AIRPLANE_MODE_DISABLED,
				EnvironmentStateEvent.SIM_VALID, EnvironmentStateEvent.BLUETOOTH_ENABLED, EnvironmentStateEvent.GPS_LOCATION_ENABLED,
				EnvironmentStateEvent.BATTERY_NOT_CHARGING, EnvironmentStateEvent.CURRENT_USER_IS_ACTIVE,
				EnvironmentStateEvent.PHONE_NUMBER_VALIDATED, EnvironmentStateEvent.APP_UPDATE_IS_NOT_REQUIRED,
				EnvironmentStateEvent.NATIONAL_POSITION }) {
			assertTrue(event.name(), has(event));
		}
		// no sensor connected yet: manual emergency call only
		assertEquals(EnvironmentStateType.MANUAL, EnvironmentStateMachine.getCurrentState());
		assertEquals(100, EnvironmentStateMachine.getInstance().getBatteryGroup());
		// no Play services here: the platform location guardian
		assertTrue(AppInitializer.getInstance().getEnvironment() instanceof DefaultLocationGuardian);
		// firmware numbers from the bundled flashable_rls_..._release_2_15 files
		assertEquals(2, ServiceLocator.INSTANCE.getData().getFirmwareMajorVersion());
		assertEquals(15, ServiceLocator.INSTANCE.getData().getFirmwareMinorVersion());
		// supported_foreign_countries "*": borders of all supported countries, Germany (62) among them
		assertTrue(CountryIdentifier.getInstance().getBorderData().get(62) != null);
	}

	/** Job 44: boot starts the delayed start and, with full access and location permission, the sensor service. */
	@Test
	public void bootStartsDelayedStartAndSensorService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(DelayedAppStartService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(SensorBackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(DelayedAppStartService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/** Job 45: one minute after its start the delayed start starts the sensor service and is stopped. */
	@Test
	public void delayedStartStartsSensorServiceAfterOneMinute() {
		Robolectric.buildService(DelayedAppStartService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(SensorBackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(DelayedAppStartService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
