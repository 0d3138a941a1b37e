package de.weltalor.umd.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.env.message.GcmMessageProcessor;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.layer.model.database.account.AccountState;
import de.weltalor.umd.layer.model.database.account.AccountType;
import de.weltalor.umd.layer.services.os.push.FCMPushListener;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;

import static org.robolectric.Shadows.shadowOf;

/** What the push tests share: Firebase's part (delivering to the listener), waiting, reading the app's state. */
final class PushSupport {

	/** Ids the app posts its account, update and info notifications under (NotificationService). */
	static final int ACCOUNT_NOTIFICATION = 20;
	static final int UPDATE_NOTIFICATION = 21;
	static final int INFO_NOTIFICATION = 22;

	private PushSupport() {
	}

	/**
	 * Whether the app holds its current user inactive (the overview and the state notification then show the
	 * protection as deactivated). The flag is process-wide: reset from the stored account first.
	 */
	static boolean userInactive() {
		return EnvironmentStateEvent.matches(EnvironmentStateMachine.getInstance().getOverallState(),
				EnvironmentStateEvent.CURRENT_USER_IS_INACTIVE);
	}

	/** The app re-reads the current account's state, as after any account change. */
	static void accountStateChanged() {
		GcmMessageProcessor.getInstance(); // its account manager observes the account changes
		EnvironmentStateMachine.getInstance().reportEvent(RuntimeEnvironment.getApplication(),
				EnvironmentStateEvent.ACCOUNT_STATE_CHANGED_MESSAGE);
	}

	/** Delivers a message as Firebase does: to the app's FirebaseMessagingService, fields as strings. */
	static void deliver(String... keysAndValues) {
		RemoteMessage.Builder message = new RemoteMessage.Builder("umd@fcm.googleapis.com");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			message.addData(keysAndValues[i], keysAndValues[i + 1]);
		}
		listener().onMessageReceived(message.build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static FCMPushListener listener() {
		return Robolectric.buildService(FCMPushListener.class).create().get();
	}

	/** Waits (bounded) for what background threads and the main looper bring about. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long until = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < until) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Account account(String accountId) {
		return ServiceLocator.INSTANCE.getData().getAccountDao().findAccountByAccountId(accountId);
	}

	/** An account of another kind stored on this phone beside the activated one. */
	static Account storeAccount(String accountId, Long mainSid, AccountType type, String plate, String alias) {
		Account account = new Account(0, mainSid, accountId, type, plate, alias, 0L, AccountState.ACTIVE);
		account.setSid(ServiceLocator.INSTANCE.getData().getAccountDao().insertAccount(account));
		return account;
	}

	/** Text of the notification posted under the id, null if none. */
	static String notificationText(int id) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(id);
		return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	static String notificationTitle(int id) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(id);
		return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
	}
}
