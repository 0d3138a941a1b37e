package de.weltalor.umd.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import de.weltalor.umd.activity.helper.AppInitializer;

/**
 * Service which starts the sensor service after a delay of one minute.
 */
public class DelayedAppStartService extends Service {

	/**
	 * Tasks run on the thread that created the service. The handler lives as long as the service.
	 */
	private final Handler handler = new Handler();

	/*************************************************************************/

	/**
	 * Starts the sensor service when run.
	 */
	private class DelayedStartTask implements Runnable {

		/**
		 * required by {@link AppInitializer#startSensorService(Context)}
		 */
		private Context context;

		/**
		 * Constructor.
		 * 
		 * @param ctx
		 *        required by {@link AppInitializer#startSensorService(Context)}
		 */
		public DelayedStartTask(final Context ctx) {
			// The application context is passed in, so the delayed task does not keep the service
			// instance alive.
			this.context = ctx;
		}

		@Override
		public void run() {
			AppInitializer.getInstance().startSensorService(context);
		}		
	}

	/*************************************************************************/

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 60 * 1000L = 60000 ms, one minute. Every start command posts its own task, so two starts
		// give two sensor service starts.
		handler.postDelayed(new DelayedStartTask(getApplicationContext()), 60 * 1000L);
		// The service is not recreated after being killed, and a task still pending at that point
		// is lost.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
