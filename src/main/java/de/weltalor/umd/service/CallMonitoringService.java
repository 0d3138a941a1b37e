package de.weltalor.umd.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;

import de.weltalor.umd.env.CallMonitor;
import de.weltalor.umd.env.platform.TelephonyControl;
import de.weltalor.umd.env.platform.TelephonyControlImpl;
import de.weltalor.umd.vo.CallMonitorSettingsVO;

/**
 * Temporarily started {@link Service} that listens to call state changes and stops listening
 * five seconds after it was started.
 */
public class CallMonitoringService extends Service {

	/**
	 * Created in onCreate and used only to start and stop the call state listener.
	 */
	private TelephonyControl monitor;

	/**
	 * Volatile because the stop task and the start command both read and write this flag.
	 */
	private volatile boolean running = false;

	/**
	 * The call state listener registered by the last start command; stopping unregisters it.
	 */
	private CallMonitor phoneStateMonitor;

	/**
	 * Without a Looper argument, the Handler binds to the thread that creates the service, so
	 * posted tasks run there.
	 */
	private Handler handler = new Handler();

	/*************************************************************************/

	/**
	 * Stops listening to call state changes if monitoring is running.
	 */
	private final void stopMonitoring() {
		// When this flag is false, nothing is listening, so no unregister call is made.
		if (running) {
			try {
				// Passing the registered listener with LISTEN_NONE unregisters it.
				monitor.listen(phoneStateMonitor, PhoneStateListener.LISTEN_NONE);
				// Reset only after the unregister call returns. If listen throws, the flag stays
				// true and later start commands are ignored.
				running = false;
			} catch (final Exception ignore) {
			}
		}
	}

	/*************************************************************************/

	@Override
	public void onCreate() {
		super.onCreate();

		monitor = new TelephonyControlImpl(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopMonitoring();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final int startValue = super.onStartCommand(intent, flags, startId);
		
		// A null intent is skipped. While a listener is active, further starts do not add a second
		// listener.
		if ((intent != null) && !running) {

			// The settings extra may be absent. In that case a null value is passed to
			// CallMonitor.
			final CallMonitorSettingsVO settings = intent.getParcelableExtra("callMonitorSettings");
			phoneStateMonitor = new CallMonitor(getApplicationContext(), settings);
			
			monitor.listen(phoneStateMonitor, PhoneStateListener.LISTEN_CALL_STATE);
			running = true;

			final Runnable r = new Runnable() {
				public void run() {
					stopMonitoring();
				}
			};
			handler.removeCallbacks(r);
			// 1000 * 5 = 5000 ms, the five seconds stated in the class comment.
			handler.postDelayed(r, 1000 * 5);
		}
		return startValue;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means the service cannot be bound; it is used only through start commands.
		return null;
	}
}
