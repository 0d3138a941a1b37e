package de.weltalor.umd.env;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateType;

import static de.weltalor.umd.statehandler.EnvironmentStateEvent.*;
import static org.junit.Assert.assertEquals;

/** The rules the watch rests on: how flags map to the overall state, and the battery bands. */
@RunWith(RobolectricTestRunner.class)
public class StateRulesTest {

	private static EnvironmentStateType state(EnvironmentStateEvent... events) {
		long flags = 0;
		for (EnvironmentStateEvent event : events) {
			flags |= event.getValue();
		}
		return EnvironmentStateMachine.stateFromFlags(flags);
	}

	@Test
	public void overallStateFollowsTheFirstMatchingRule() {
		EnvironmentStateEvent[] sound = { NATIONAL_POSITION, SENSOR_CONNECTED, GPS_LOCATION_ENABLED };
		assertEquals(EnvironmentStateType.ACTIVE, state(sound));
		assertEquals(EnvironmentStateType.LIMITED, state(NATIONAL_POSITION, SENSOR_CONNECTED));
		assertEquals(EnvironmentStateType.MANUAL, state(INTERNATIONAL_POSITION, SENSOR_CONNECTED, GPS_LOCATION_ENABLED));
		assertEquals(EnvironmentStateType.MANUAL, state(NATIONAL_POSITION, GPS_LOCATION_ENABLED));
		assertEquals(EnvironmentStateType.MANUAL, state(NATIONAL_POSITION, SENSOR_CONNECTED, SENSOR_FIRMWARE_UPDATE_STARTED));
		// airplane mode, missing permissions, an inactive user and an unverified number deactivate before all else
		assertEquals(EnvironmentStateType.DEACTIVATED, state(NATIONAL_POSITION, SENSOR_CONNECTED, GPS_LOCATION_ENABLED, AIRPLANE_MODE_ENABLED));
		assertEquals(EnvironmentStateType.DEACTIVATED, state(PERMISSIONS_NOT_GRANTED, SIM_INVALID));
		assertEquals(EnvironmentStateType.DEACTIVATED, state(CURRENT_USER_IS_INACTIVE, APP_UPDATE_IS_REQUIRED));
		assertEquals(EnvironmentStateType.DEACTIVATED, state(PHONE_NUMBER_NOT_VALIDATED));
		assertEquals(EnvironmentStateType.DEACTIVATED_NEW_APP_VERSION, state(PHONE_NUMBER_NOT_VALIDATED, APP_UPDATE_IS_REQUIRED));
		// no SIM or no network: inactive, even with the sensor connected
		assertEquals(EnvironmentStateType.INACTIVE, state(NATIONAL_POSITION, SENSOR_CONNECTED, GPS_LOCATION_ENABLED, SIM_INVALID));
		assertEquals(EnvironmentStateType.INACTIVE, state(TELEPHONE_NETWORK_NOT_AVAILABLE, APP_UPDATE_IS_REQUIRED));
		// a required update shows only where the sensor does not carry the state
		assertEquals(EnvironmentStateType.MANUAL_NEW_APP_VERSION, state(APP_UPDATE_IS_REQUIRED, NATIONAL_POSITION));
		assertEquals(EnvironmentStateType.ACTIVE, state(APP_UPDATE_IS_REQUIRED, NATIONAL_POSITION, SENSOR_CONNECTED, GPS_LOCATION_ENABLED));
		assertEquals(EnvironmentStateType.MANUAL, state());
		// each state has its own title and notification icon
		assertEquals(de.weltalor.umd.R.string.system_manual_new_app_version,
				EnvironmentStateMachine.getTitleId(EnvironmentStateType.MANUAL_NEW_APP_VERSION));
		assertEquals(de.weltalor.umd.R.drawable.ic_perm_notification_deactivated,
				EnvironmentStateMachine.getNotificationIconId(EnvironmentStateType.DEACTIVATED_NEW_APP_VERSION));
	}

	@Test
	public void batteryLevelsFallIntoTheirBands() {
		int[][] levelToGroup = { { 0, 20 }, { 20, 20 }, { 21, 40 }, { 40, 40 }, { 41, 100 }, { 100, 100 }, { 101, -1 }, { -5, -1 } };
		for (int[] pair : levelToGroup) {
			assertEquals("level " + pair[0], pair[1], BatteryMonitor.toBatteryGroup(pair[0]));
		}
	}
}
