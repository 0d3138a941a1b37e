package de.weltalor.umd.emergency;

import android.app.Application;
import android.content.Context;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import backend.BackendStandIn;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.data.db.UmdDbAdapter;
import de.weltalor.umd.data.db.UmdDbDataAccessHelper;
import de.weltalor.umd.layer.model.database.emergency.EventType;
import de.weltalor.umd.util.EventActivation;
import de.weltalor.umd.vo.EmergencyEventDataVO;

import static org.junit.Assert.assertEquals;

/**
 * Job 15: a manual emergency goes from EmergencyCallScheduler.trigger through the app's request
 * factory and Apache sender to the backend stand-in, is stored for the event log, and a cancel
 * (cleanUp, job 16) sends the abort.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmergencyCallJobTest {

	private BackendStandIn backend;

	@Before
	public void setUp() throws Exception {
		backend = new BackendStandIn("100200:123456");
		backend.start();
		backend.account("100200").securityToken = "token-1";
		// the adapter is a process singleton; each test runs on a fresh database file
		java.lang.reflect.Field instance = UmdDbAdapter.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long until = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
	}

	@Test
	public void manualEmergencyIsSentStoredAndAborted() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ServiceLocator.INSTANCE.initialize(ctx);
		ServiceLocator.INSTANCE.getData().getDatabase().getOpenHelper().getWritableDatabase()
				.execSQL("INSERT INTO Account (Sid, MainAccountSid, AccountId, Type, LicensePlate, Alias, ValidFrom, State) VALUES (1, NULL, '100200', 10, 'B-AB 123', 'Main', 0, 128)");
		ServiceLocator.INSTANCE.getData().setActiveAccountSID(1L);
		ServiceLocator.INSTANCE.getData().saveAccount(1L, "100200", "token-1", "123456", 0L);

		EmergencyEventDataVO.EmergencyEventBuilder builder = new EmergencyEventDataVO.EmergencyEventBuilder();
		builder.setEventActivation(EventActivation.MANUAL);
		builder.setEventType(EventType.EMERGENCY);
		EmergencyCallScheduler.getInstance().trigger(builder.build(), ctx);

		waitFor(() -> backend.emergencyEvents().size() == 1);
		List<JsonObject> events = backend.emergencyEvents();
		assertEquals(1, events.size());
		assertEquals("100200", events.get(0).get("accountID").getAsString());
		assertEquals("EMERGENCY", events.get(0).get("eventType").getAsString());
		assertEquals(false, events.get(0).get("automaticInvocation").getAsBoolean());

		EmergencyCallScheduler.getInstance().cleanUp(System.currentTimeMillis() + 1);
		waitFor(() -> backend.aborts().size() == 1);
		assertEquals(1, backend.aborts().size());
		assertEquals(events.get(0).get("eventID").getAsLong(), backend.aborts().get(0).get("eventID").getAsLong());

		waitFor(() -> Boolean.TRUE.equals(UmdDbDataAccessHelper.listEmergencyEvents(ctx).get(0).isCancelled()));
		EmergencyEventDataVO stored = UmdDbDataAccessHelper.listEmergencyEvents(ctx).get(0);
		assertEquals("B-AB 123", stored.getDescription());
		assertEquals(EventType.EMERGENCY, stored.getEventType());
		assertEquals(Boolean.TRUE, stored.isCancelled());
	}
}
