package de.weltalor.umd.migration;

import android.content.Context;
import android.content.Intent;

import de.weltalor.umd.service.DelayedAppStartService;
import de.weltalor.umd.util.Logger;

/**
 * Runs at device boot or after an app update (AndroidStartStopBroadcastReceiver): migrates the
 * stored data if needed and starts the {@link DelayedAppStartService}, which tries to start the
 * sensor service again after one minute. AppInitializer.startSensorService stops that service
 * once the sensor service is running.
 */
public final class StartupInitializer {

	private StartupInitializer() {
	}

	public static void initialize(Context context) {
		if (context == null) {
			return;
		}
		try {
			PreferencesMigrator.INSTANCE.migrateIfNeeded(context);
		} catch (Exception e) {
			Logger.errorWithThrowable("StartupInitializer", e.getMessage(), e);
		}
		try {
			context.startService(new Intent(context, DelayedAppStartService.class));
		} catch (Exception e) {
			// Starting a background service can be refused by the system; the sensor service is
			// then started by the app's own start.
			Logger.errorWithThrowable("StartupInitializer", e.getMessage(), e);
		}
	}
}
