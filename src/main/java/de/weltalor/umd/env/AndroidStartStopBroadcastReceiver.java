/*
 * Reacts to boot, quick-boot and package-replaced broadcasts by running StartupInitializer and
 * then starting the sensor service, at most once per receiver instance. It records a shutdown
 * broadcast in a static flag that other receivers read through isShutdownReceived.
 */
package de.weltalor.umd.env;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.migration.StartupInitializer;

/**
 * <dl>
 * Klasse: {@link AndroidStartStopBroadcastReceiver}<br>
 * Beschreibung: <i>Broadcast-Receiver für ACTION_BOOT_COMPLETED</i><br>
 * </dl>
 * 
 */
public class AndroidStartStopBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Wird auf <code>true</code> gesetzt, wenn ein Shutdown-Event empfangen
	 * wurde.
	 */
	private static boolean shutdownReceived = false;

	/**
	 * Fragt <i>shutdownReceived</i> synchronisiert ab.
	 * 
	 * @return true falls ACTION_SHUTDOWN
	 */
	protected synchronized static boolean isShutdownReceived() {
		return AndroidStartStopBroadcastReceiver.shutdownReceived;
	}

    private boolean bootHandled = false;

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
			
		// A boot action that arrives once bootHandled is true falls through to the shutdown check,
		// which does not match, so it is ignored.
		if ((Intent.ACTION_BOOT_COMPLETED.equals(action)
				|| "android.intent.action.QUICKBOOT_POWERON".equals(action)
				|| "android.intent.action.MY_PACKAGE_REPLACED".equals(action))
				&& !bootHandled) {

			StartupInitializer.initialize(context);

			AppInitializer.getInstance().startSensorService(context);

            // Set only after both initialisation calls return, so if either throws, the flag stays
            // false and a later boot action runs them again.
            bootHandled = true;

		} else if (action.equals(Intent.ACTION_SHUTDOWN)) {
			AndroidStartStopBroadcastReceiver.shutdownReceived = true;

		}
	}

}
