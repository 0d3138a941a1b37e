package de.weltalor.umd.push;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.data.db.UmdDbAdapter;
import de.weltalor.umd.layer.services.os.push.FCMPushListener;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;
import push.ShadowFirebaseMessaging;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseMessaging.class)
public class PushTmpTest {

	@Rule
	public final Backend backend = new Backend("100200:123456:M-AB123");

	@Before
	public void setUp() throws Exception {
		java.lang.reflect.Field instance = UmdDbAdapter.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void smoke() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		de.weltalor.umd.os.BluetoothFactory.INSTANCE.pushService().fetchPushReference(app, t -> System.out.println("FETCHED " + t));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("APP " + app.getClass());
		Fixtures.activatedAccount(backend.standIn, "100200", "M-AB123");
		FCMPushListener listener = Robolectric.buildService(FCMPushListener.class).create().get();
		listener.onNewToken("token");
		for (int i = 0; i < 100 && backend.standIn.account("100200").pushReference == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("PUSHREF " + backend.standIn.account("100200").pushReference + " stored " + ServiceLocator.INSTANCE.getData().getPushRegistrationID());

		for (int i = 0; i < 100 && ServiceLocator.INSTANCE.getData().getPushRegistrationID().isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("STORED " + ServiceLocator.INSTANCE.getData().getPushRegistrationID());
		com.google.gson.JsonObject f = new com.google.gson.JsonObject();
		f.addProperty("licensePlateNumber", "HH XY 99");
		backend.standIn.queueMessage("100200", 7, f);
		de.weltalor.umd.env.message.GcmMessageProcessor.getInstance().schedulePolling(app, 0);
		for (int i = 0; i < 100 && !backend.standIn.account("100200").pendingMessages.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		listener.onMessageReceived(new RemoteMessage.Builder("x").addData("messageCode", "4").addData("accountID", "100200").build());
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("STATE " + ServiceLocator.INSTANCE.getData().getAccountDao().findAccountBySid(ServiceLocator.INSTANCE.getData().getActiveAccountSID()));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("NOTIFS " + shadowOf(nm).getAllNotifications().size());
		for (android.app.Notification n : shadowOf(nm).getAllNotifications()) System.out.println("N " + n.extras);
	}
}
