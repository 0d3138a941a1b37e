/*
 * Turns environment state changes into one status notification. As an Observer, update compares
 * the state machine's current state with the state last recorded in currentState. On a real change
 * it builds a notification and shows it under id 10. The build must run before currentState is
 * overwritten, because the channel choice reads the old state. Both methods are synchronized on
 * the single instance, which keeps the read, compare and write of currentState together.
 */
package de.weltalor.umd.g.state;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Message;

import de.weltalor.umd.R;
import de.weltalor.umd.framework.core.service.ServiceLocator;
import de.weltalor.umd.layer.app.UMDApplication;
import de.weltalor.umd.layer.app.ui.overview.OverviewActivity;
import de.weltalor.umd.layer.app.ui.overview.SystemStateActivity;
import de.weltalor.umd.layer.model.database.account.Account;
import de.weltalor.umd.layer.services.os.notifications.NotificationChannelType;
import de.weltalor.umd.statehandler.EnvironmentStateInfo;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateReporter;
import de.weltalor.umd.statehandler.EnvironmentStateType;
import de.weltalor.umd.util.Logger;

import java.util.Observable;
import java.util.Observer;

public class EnvironmentStateNotifier implements Observer, Cloneable {

    /**
     * Holds the last state recorded by update. It stays UNKNOWN until the first change that has a
     * usable context, and that first change is recorded without being announced.
     */
    private EnvironmentStateType currentState = EnvironmentStateType.UNKNOWN;

    public static EnvironmentStateNotifier getInstance() {
        return EnvironmentStateNotifier.InstanceHolder.INSTANCE;
    }

    public synchronized Notification buildNotification(Context context, EnvironmentStateType stateType) {
        ServiceLocator sl = ServiceLocator.instance;

        // This must not be null, because its state and licence plate are read directly below.
        Account account = sl.getAccountRepository().getAccount();
        NotificationChannelType channel;
        String title;
        String explanation;
        PendingIntent pendingIntent;

        // Account validity wins over the environment state. Not-yet-valid and deactivated
        // accounts, locked or not, get account texts with the licence plate formatted in, and
        // tapping opens OverviewActivity. Any other account state gets the state machine's texts
        // for stateType and opens SystemStateActivity.
        switch(account.getState()) {
            case NOT_VALID_YET:
            case NOT_VALID_YET_LOCKED:
                title = context.getString(R.string.system_account_not_active_yet_notification_header);
                explanation = String.format(context.getString(R.string.system_account_not_active_yet_notification_text),
                        account.getLicensePlate());
                pendingIntent = sl.getNotificationHelper().createPendingIntent(context, OverviewActivity.class);
                break;
            case DEACTIVATED:
            case DEACTIVATED_LOCKED:
                title = context.getString(R.string.system_account_not_active_anymore_notification_header);
                explanation = String.format(context.getString(R.string.system_account_not_active_anymore_notification_text),
                        account.getLicensePlate());
                pendingIntent = sl.getNotificationHelper().createPendingIntent(context, OverviewActivity.class);
                break;
            default:
                title = context.getString(EnvironmentStateMachine.getTitleId(stateType));
                explanation = context.getString(EnvironmentStateMachine.getExplanationId(stateType));
                pendingIntent = sl.getNotificationHelper().createPendingIntent(context, SystemStateActivity.class);
        }
        // The icon always follows stateType, even when the texts come from the account.
        int notificationIcon = EnvironmentStateMachine.getNotificationIconId(stateType);

        if (UMDApplication.Companion.isInitialized()) {
            channel = NotificationChannelType.SYSTEM_STATE_FOREGROUND;
        } else {
            EnvironmentStateType lastState = currentState;
            // currentState still holds the previous state at this point. For example, ACTIVE to
            // INACTIVE picks the background channel, while UNKNOWN to MANUAL picks the foreground
            // channel.
            if ((lastState == EnvironmentStateType.ACTIVE || lastState == EnvironmentStateType.LIMITED)
                    && (stateType == EnvironmentStateType.MANUAL || stateType == EnvironmentStateType.INACTIVE)) {
                channel = NotificationChannelType.SYSTEM_STATE_BACKGROUND;
            } else {
                channel = NotificationChannelType.SYSTEM_STATE_FOREGROUND;
            }
        }
        Notification notification = sl.getNotificationHelper().buildNotification(context, channel, title, explanation, notificationIcon, pendingIntent);

        return notification;
    }

    @Override
    public synchronized void update(Observable observable, Object obj) {
        // The new state is read from the state machine, not from the observable or the argument.
        EnvironmentStateType stateType = EnvironmentStateMachine.getCurrentState();
        if(this.currentState != stateType) {
            Logger.verbose("UmdNotificationHelper", "LastAppState/CurrentAppState:" + this.currentState.name() + "/" + stateType.name());
            // Without a Message that carries a payload, the change is not recorded, so the next
            // update sees it again.
            if (obj instanceof Message) {
                Object messageObj = ((Message) obj).obj;
                if (messageObj != null) {
                    // A non-null payload must be an EnvironmentStateInfo.
                    EnvironmentStateInfo stateInfo = (EnvironmentStateInfo) messageObj;
                    try {
                        Context context = stateInfo.getContext();
                        if (context != null) {
                            // The first change away from UNKNOWN is only recorded, with no
                            // notification.
                            if(this.currentState != EnvironmentStateType.UNKNOWN) {
                                Notification n = this.buildNotification(context, stateType);
                                de.weltalor.umd.core.ServiceLocator.INSTANCE.getNotificationService().show(context, 10, n);
                            }
                            // If building or showing throws, this line is skipped. The state stays
                            // unrecorded and the next update tries again.
                            this.currentState = stateType;
                        }
                    } catch (Exception e) {
                        // The exception is logged and not passed back to the Observable.
                        Logger.errorWithThrowable("UmdNotificationHelper", e.getMessage(), e);
                    }
                }
            }
        }
    }

    private EnvironmentStateNotifier() {
        this(EnvironmentStateMachine.getInstance());
    }

    private EnvironmentStateNotifier(EnvironmentStateReporter stateReporter) {

    }

    private static class InstanceHolder {
        public static final EnvironmentStateNotifier INSTANCE = new EnvironmentStateNotifier();
    }

}
