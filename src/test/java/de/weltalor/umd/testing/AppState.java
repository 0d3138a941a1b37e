package de.weltalor.umd.testing;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import de.weltalor.umd.account.AccountManager;
import de.weltalor.umd.activity.helper.AppInitializer;
import de.weltalor.umd.data.db.UmdDbAdapter;
import de.weltalor.umd.emergency.EmergencyCallScheduler;
import de.weltalor.umd.env.country.CountryIdentifier;
import de.weltalor.umd.g.state.EnvironmentStateNotifier;
import de.weltalor.umd.layer.app.UMDApplication;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateType;

/** The app's process-wide singletons live as long as the process; each test starts as a new process would. */
public final class AppState {

	private AppState() {
	}

	/** Puts every process-wide state back to its start value and ends the worker threads the app left running. */
	public static void reset() {
		ReflectionHelpers.setStaticField(EnvironmentStateMachine.class, "overallState", 0L);
		// a new process holds only the observer the account manager registers when it is created
		Map<?, ?> observers = ReflectionHelpers.getField(EnvironmentStateMachine.getInstance(), "observers");
		for (Object observer : observers.keySet().toArray()) {
			if (!(observer instanceof AccountManager)) {
				observers.remove(observer);
				stopThreadOf(observer, "handler");
			}
		}
		ReflectionHelpers.<Map<?, ?>>getField(EnvironmentStateMachine.getInstance(), "handlers").clear();
		ReflectionHelpers.setField(EnvironmentStateNotifier.getInstance(), "currentState", EnvironmentStateType.UNKNOWN);
		AppInitializer initializer = AppInitializer.getInstance();
		stopThreadOf(initializer, "stateMonitor");
		stopThreadOf(initializer, "reportSyncThread");
		ReflectionHelpers.setField(initializer, "started", false);
		ReflectionHelpers.setField(initializer, "sensorsStarted", false);
		ReflectionHelpers.setField(initializer, "environment", null);
		ReflectionHelpers.setField(AccountManager.getInstance(), "lastCheckDate", null);
		ReflectionHelpers.setStaticField(CountryIdentifier.class, "instance", null);
		ReflectionHelpers.setStaticField(UmdDbAdapter.class, "instance", null);
		UMDApplication.Companion.resetInitialized();
		EmergencyCallScheduler.getInstance().resetCooldown();
	}

	/** Ends the worker thread held in the named field, as the end of the process would. */
	private static void stopThreadOf(Object owner, String name) {
		Object worker;
		try {
			worker = ReflectionHelpers.getField(owner, name);
		} catch (RuntimeException e) {
			return;
		}
		if (worker instanceof Thread) {
			((Thread) worker).interrupt();
		} else if (worker instanceof Handler && ((Handler) worker).getLooper() != Looper.getMainLooper()) {
			((Handler) worker).getLooper().quitSafely();
		}
	}
}
