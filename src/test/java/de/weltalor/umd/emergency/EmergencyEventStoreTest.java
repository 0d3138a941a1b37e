package de.weltalor.umd.emergency;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;

import androidx.sqlite.db.SupportSQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.weltalor.umd.c.response.RoutingAbortResponse;
import de.weltalor.umd.c.response.RoutingEmergencyResponse;
import de.weltalor.umd.c.response.RoutingPositionResponse;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.data.db.UmdDbAdapter;
import de.weltalor.umd.data.db.UmdDbDataAccessHelper;
import de.weltalor.umd.data.db.event.CorrelationEntry;
import de.weltalor.umd.data.db.event.SignalInfoImpl;
import de.weltalor.umd.data.db.event.UserAccount;
import de.weltalor.umd.emergency2.DefaultEmergencyCallDaoFactory;
import de.weltalor.umd.emergency2.EmergencyRequestFactory;
import de.weltalor.umd.emergency2.EmergencyRequestSender;
import de.weltalor.umd.emergency2.EmergencySignalSource;
import de.weltalor.umd.event.EventMessage;
import de.weltalor.umd.event.NetworkMessage;
import de.weltalor.umd.event.PositionMessage;
import de.weltalor.umd.layer.model.database.emergency.EventType;
import de.weltalor.umd.telemetry.SignalStrengthWrapper;
import de.weltalor.umd.util.EventActivation;
import de.weltalor.umd.util.UserAccountStatus;
import de.weltalor.umd.vo.EmergencyEventDataVO;
import de.weltalor.umd.vo.LocationDataVO;
import de.weltalor.umd.vo.LocationWrapperVO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Legacy emergency tables in the Room file (SchemaSql), the event log view and the emergency call
 * thread with a recording sender.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmergencyEventStoreTest {

	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// the adapter is a process singleton; each test runs on a fresh database file
		java.lang.reflect.Field instance = UmdDbAdapter.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ServiceLocator.INSTANCE.initialize(ctx);
		SupportSQLiteDatabase room = ServiceLocator.INSTANCE.getData().getDatabase().getOpenHelper().getWritableDatabase();
		room.execSQL("INSERT INTO Account (Sid, MainAccountSid, AccountId, Type, LicensePlate, Alias, ValidFrom, State) VALUES (1, NULL, 'A100200', 10, 'B-AB 123', 'Main', 0, 128)");
		ServiceLocator.INSTANCE.getData().setActiveAccountSID(1L);
	}

	private static LocationDataVO location(double lat, double lon, long time) {
		LocationDataVO.LocationBuilder builder = new LocationDataVO.LocationBuilder();
		builder.setLatitude(lat);
		builder.setLongitude(lon);
		builder.setAccuracy(10f);
		builder.setLocationDate(time);
		builder.setProvider("gps");
		return (LocationDataVO) builder.build();
	}

	@Test
	public void eventIsStoredListedAndCancelled() throws Exception {
		UserAccount user = UmdDbDataAccessHelper.findCurrentUserAccount(ctx);
		assertEquals(UserAccountStatus.ACTIVE, user.getStatus());
		assertEquals("B-AB 123", user.getLicensePlate());

		EmergencyEventDataVO.EmergencyEventBuilder builder = new EmergencyEventDataVO.EmergencyEventBuilder();
		builder.setEventActivation(EventActivation.MANUAL);
		builder.setEventType(EventType.EMERGENCY);
		builder.setUserAccountId(1);
		builder.setDescription(user.getLicensePlate());
		builder.setEventDate(5000L);
		builder.setSmsCorrelationId(7);
		builder.setEventList(Arrays.asList(location(52.5, 13.4, 1000L), location(52.6, 13.5, 2000L)));
		builder.setSignalInfo(new SignalInfoImpl.SignalInfoBuilder().setCategoryId(40).setSignalStrength(-83.0).build());
		CorrelationEntry saved = UmdDbAdapter.getInstance(ctx).getEmergencyEventAccess().save(builder.build());
		assertNotNull(saved.getEmergencyEventId());

		List<EmergencyEventDataVO> events = UmdDbDataAccessHelper.listEmergencyEvents(ctx);
		assertEquals(1, events.size());
		EmergencyEventDataVO event = events.get(0);
		assertEquals("B-AB 123", event.getDescription());
		assertEquals(EventActivation.MANUAL, event.getEventActivation());
		assertEquals(EventType.EMERGENCY, event.getEventType());
		assertEquals(Integer.valueOf(7), event.getSmsCorrelationId());
		assertEquals(2, event.getPositions().size());
		assertEquals(52.6, event.getLatLng().latitude, 1e-9);
		assertEquals(Double.valueOf(-83.0), event.getSignalInfo().getSignalStrength());
		assertEquals(Boolean.FALSE, event.isCancelled());

		Parcel parcel = Parcel.obtain();
		event.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		EmergencyEventDataVO back = (EmergencyEventDataVO) EmergencyEventDataVO.CREATOR.createFromParcel(parcel);
		assertEquals("B-AB 123", back.getDescription());
		assertEquals(2, back.getPositions().size());
		assertEquals(EventType.EMERGENCY, back.getEventType());

		UmdDbAdapter.getInstance(ctx).getEmergencyEventAccess().update(new DefaultEmergencyCallDaoFactory(ctx).markAsCancelled(saved));
		assertEquals(Boolean.TRUE, UmdDbDataAccessHelper.listEmergencyEvents(ctx).get(0).isCancelled());
	}

	@Test
	public void threadSendsAlarmStoresEventAndAbortsOnCancel() throws Exception {
		final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
		EmergencySignalSource source = new EmergencySignalSource() {
			public SignalStrengthWrapper getSignalStrength() {
				return null;
			}

			public LocationWrapperVO[] getLocations(int numberOfLocations, boolean getBestMatches) {
				return null;
			}
		};
		EmergencyRequestFactory factory = new EmergencyRequestFactory() {
			public EventMessage createEmergencyRequest(EmergencySignalSource s, CorrelationEntry holder) {
				holder.setFirmwareVersion(905);
				return new EventMessage.EventMessageBuilder().setActivation(holder.getEventActivation()).setEventType(holder.getEventType()).build();
			}

			public NetworkMessage createLocationRequest(EmergencySignalSource s, CorrelationEntry holder, RoutingEmergencyResponse response, long abortTimestamp) {
				sent.add("abortFor" + response.getEventId() + "/" + holder.getUserAccountId());
				return new NetworkMessage.NetworkMessageBuilder().setEventId(response.getEventId()).setAbortTimestamp(abortTimestamp).build();
			}

			public PositionMessage createPositionRequest(EmergencySignalSource s, CorrelationEntry holder, RoutingEmergencyResponse response, int sourceID) {
				return new PositionMessage.PositionMessageBuilder().setEventId(response.getEventId()).build();
			}
		};
		EmergencyRequestSender sender = new EmergencyRequestSender() {
			public RoutingPositionResponse sendPositionRequest(URL url, PositionMessage event) {
				sent.add("position " + url);
				return null;
			}

			public RoutingEmergencyResponse sendEmergencyRequest(URL url, EventMessage event) throws org.json.JSONException {
				sent.add("alarm " + url);
				return new RoutingEmergencyResponse.Builder("{\"status\":\"SUCCESS\",\"executedTimestamp\":1,\"eventID\":42}").build();
			}

			public RoutingAbortResponse sendAbortRequest(URL url, NetworkMessage event) {
				sent.add("abort " + url);
				return null;
			}
		};
		EmergencyEventDataVO.EmergencyEventBuilder eventBuilder = new EmergencyEventDataVO.EmergencyEventBuilder();
		eventBuilder.setEventActivation(EventActivation.MANUAL);
		eventBuilder.setEventType(EventType.BREAKDOWN);
		EmergencyCallThread thread = new EmergencyCallThread.Builder(ctx)
				.setCorrelationEntry(eventBuilder.build())
				.setEmergencyCallDaoFactory(new DefaultEmergencyCallDaoFactory(ctx))
				.setEmergencySignalSource(source)
				.setEmergencyRequestFactory(factory)
				.setEmergencyRequestSender(sender)
				.build();
		thread.start();
		long until = System.currentTimeMillis() + 10000;
		while (sent.isEmpty() && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		thread.cancel(System.currentTimeMillis());
		thread.join(10000);

		assertTrue(sent.toString(), sent.get(0).startsWith("alarm https://"));
		assertTrue(sent.toString(), sent.contains("abortFor42/1"));
		assertTrue(sent.toString(), sent.get(sent.size() - 1).startsWith("abort https://"));
		List<EmergencyEventDataVO> events = UmdDbDataAccessHelper.listEmergencyEvents(ctx);
		assertEquals(1, events.size());
		assertEquals("B-AB 123", events.get(0).getDescription());
		assertEquals(EventType.BREAKDOWN, events.get(0).getEventType());
		assertEquals(Integer.valueOf(905), events.get(0).getSequence());
		assertEquals(Boolean.TRUE, events.get(0).isCancelled());
	}
}
