/*
 * Runs one emergency call on its own daemon thread. run() first tags the entry with a new SMS
 * correlation id, builds and stores the alarm, then sends it with retries, then sends timed
 * position updates and, once the user cancels, the abort. cancel() is called from another thread
 * and only sets cancelled and abortTimestamp under cancelMonitor; every wait in run() is on that
 * monitor, so a cancel ends the current wait at once. Failures end in the error notification of
 * notifyNotSent rather than in an exception, so callers learn of them only through the user.
 */
package de.weltalor.umd.emergency;

import android.content.Context;

import de.weltalor.umd.R;
import de.weltalor.umd.c.response.RoutingEmergencyResponse;
import de.weltalor.umd.core.ServiceLocator;
import de.weltalor.umd.data.db.UmdDbAdapter;
import de.weltalor.umd.data.db.event.CorrelationEntry;
import de.weltalor.umd.data.db.event.EventHolder;
import de.weltalor.umd.emergency2.EmergencyCallDaoFactory;
import de.weltalor.umd.emergency2.EmergencyRequestFactory;
import de.weltalor.umd.emergency2.EmergencyRequestSender;
import de.weltalor.umd.emergency2.EmergencySignalSource;
import de.weltalor.umd.emergency3.EmergencyEventCriticalException;
import de.weltalor.umd.event.EventMessage;
import de.weltalor.umd.event.NetworkMessage;
import de.weltalor.umd.event.PositionMessage;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Sends one emergency event: the alarm ({@link EventMessage}), then position updates
 * ({@link PositionMessage}) while the event runs, and the abort ({@link NetworkMessage}) when the
 * user cancels. The event and its positions are stored in the legacy database.
 */
public class EmergencyCallThread extends Thread {

    private static final String LOG_TAG = "EmergencyCallThread";

    /**
     * Attempts for the alarm and the abort request; temporary failures are retried.
     */
    private static final int MAX_SEND_ATTEMPTS = 5;

    /**
     * Base wait between attempts; retryDelay doubles it while offline, so the four waits between
     * five alarm attempts add up to 20 s online and 40 s offline.
     */
    private static final long RETRY_DELAY_MILLIS = 5000;

    /**
     * Position updates follow the alarm every 30 s, at most ten of them (five minutes).
     */
    private static final int MAX_POSITION_UPDATES = 10;

    /**
     * The wait comes before each update, so update n is sent about n × 30 s after the alarm was
     * accepted.
     */
    private static final long POSITION_UPDATE_INTERVAL_MILLIS = 30000;

    private final Context context;
    private final CorrelationEntry correlationEntry;
    private final EmergencyCallDaoFactory daoFactory;
    private final EmergencySignalSource signalSource;
    private final EmergencyRequestFactory requestFactory;
    private final EmergencyRequestSender requestSender;
    private final EnvironmentStateMachine stateMachine;

    /**
     * Wall-clock time of creation, compared with the time EmergencyCallScheduler.cleanUp gets.
     */
    private final long startTime;

    /**
     * Guards the writes of cancelled and abortTimestamp and is the monitor waitForCancel waits on;
     * both fields are volatile, so the loops in run() can read them without taking the lock.
     */
    private final Object cancelMonitor = new Object();
    private volatile boolean cancelled;
    private volatile long abortTimestamp;

    private EmergencyCallThread(final Builder builder) {
        super(LOG_TAG);
        // Only the application context is kept; it is used for string resources, the database
        // adapter and the notification.
        this.context = builder.context.getApplicationContext();
        this.correlationEntry = builder.correlationEntry;
        this.daoFactory = builder.daoFactory;
        this.signalSource = builder.signalSource;
        this.requestFactory = builder.requestFactory;
        this.requestSender = builder.requestSender;
        this.stateMachine = builder.stateMachine;
        // Taken when the thread is built, not when it is started.
        this.startTime = System.currentTimeMillis();
        // position updates must not keep the process alive on their own
        setDaemon(true);
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Stops sending further data; an alarm already sent is aborted at the backend.
     *
     * @param abortTime time of the cancellation in milliseconds
     */
    public void cancel(final long abortTime) {
        synchronized (cancelMonitor) {
            // The timestamp is written before the flag, so a thread that sees cancelled as true
            // also sees the abort time sendAbort puts into the request.
            this.abortTimestamp = abortTime;
            this.cancelled = true;
            // Wakes a running waitForCancel, so a retry delay or the 30 s position wait ends
            // immediately.
            cancelMonitor.notifyAll();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        try {
            // Set first, so both the alarm and the stored event carry the same correlation id.
            correlationEntry.setSmsCorrelationId(ServiceLocator.INSTANCE.getData().nextSmsCorrelationID());

            final EventMessage alarm = requestFactory.createEmergencyRequest(signalSource, correlationEntry);

            // stored before sending, so the event log shows the event even when it could not be sent
            final CorrelationEntry storedEvent = storeEvent(daoFactory.createEmergencyEvent(signalSource, correlationEntry, alarm));

            RoutingEmergencyResponse response = null;
            final URL alarmUrl = createUrl(R.string.uri_emergency_send_request);
            // Ends at the first non-null response, after five attempts, or once cancelled; a null
            // response without an exception counts as a failed attempt but skips the delay.
            for (int attempt = 1; response == null && attempt <= MAX_SEND_ATTEMPTS && !cancelled; attempt++) {
                try {
                    response = requestSender.sendEmergencyRequest(alarmUrl, alarm);
                } catch (final Exception e) {
                    // the default sender throws the critical exception without declaring it
                    if (e instanceof EmergencyEventCriticalException) {
                        // Leaves the retry loop for the outer catch, which shows the notification
                        // even if the event was cancelled meanwhile.
                        throw (EmergencyEventCriticalException) e;
                    }
                    Logger.warn(LOG_TAG, String.format("Emergency request attempt %d failed: %s", attempt, e.getMessage()));
                    if (attempt < MAX_SEND_ATTEMPTS) {
                        // The result is not used here because the loop condition reads cancelled
                        // itself.
                        waitForCancel(retryDelay());
                    }
                }
            }

            // No response means the backend never accepted the alarm: a cancelled event is only
            // marked in the database and no abort is sent, otherwise all attempts failed and the
            // user is told.
            if (response == null) {
                if (cancelled) {
                    markCancelled(storedEvent);
                } else {
                    notifyNotSent();
                }
                return;
            }

            Logger.info(LOG_TAG, "Emergency event sent, eventID: " + response.getEventId());

            // position updates while the event runs
            for (int update = 1; update <= MAX_POSITION_UPDATES && !waitForCancel(POSITION_UPDATE_INTERVAL_MILLIS); update++) {
                sendPosition(storedEvent, response, update);
            }

            // Also true when the cancel arrived during the last wait or after the tenth update; a
            // cancel after run() has returned reaches neither the backend nor the database.
            if (cancelled) {
                sendAbort(storedEvent, response);
                markCancelled(storedEvent);
            }
        } catch (final EmergencyEventCriticalException e) {
            Logger.errorWithThrowable(LOG_TAG, e.getMessage(), e);
            notifyNotSent();
        } catch (final Exception e) {
            Logger.errorWithThrowable(LOG_TAG, e.getMessage(), e);
            // A failure after the user cancelled is only logged, as the alarm no longer matters to
            // them.
            if (!cancelled) {
                notifyNotSent();
            }
        }
    }

    /**
     * Sending and storing are separate try blocks, so a position is stored even when its request
     * failed, and a failed store does not stop later updates.
     */
    private void sendPosition(final CorrelationEntry storedEvent, final RoutingEmergencyResponse response, final int update) {
        try {
            final PositionMessage position = requestFactory.createPositionRequest(signalSource, storedEvent, response, update);
            requestSender.sendPositionRequest(createUrl(R.string.uri_emergency_position_update), position);
        } catch (final Exception e) {
            // a lost position update is not repeated; the next one follows
            Logger.warn(LOG_TAG, String.format("Position update %d failed: %s", update, e.getMessage()));
        }
        try {
            final EventHolder holder = daoFactory.createEmergencyLocation(signalSource, storedEvent, update);
            UmdDbAdapter.getInstance(context).getPositionUpdateAccess().save(holder);
        } catch (final Exception e) {
            Logger.errorWithThrowable(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Cancelled is already true here, so waitForCancel would return at once; the delays use
     * sleepQuietly instead. After five failed attempts it returns without error and run() still
     * marks the event cancelled.
     */
    private void sendAbort(final CorrelationEntry storedEvent, final RoutingEmergencyResponse response) throws EmergencyEventCriticalException {
        final NetworkMessage abort = requestFactory.createLocationRequest(signalSource, storedEvent, response, abortTimestamp);
        final URL abortUrl = createUrl(R.string.uri_emergency_abort);
        for (int attempt = 1; attempt <= MAX_SEND_ATTEMPTS; attempt++) {
            try {
                requestSender.sendAbortRequest(abortUrl, abort);
                return;
            } catch (final Exception e) {
                if (e instanceof EmergencyEventCriticalException) {
                    throw (EmergencyEventCriticalException) e;
                }
                Logger.warn(LOG_TAG, String.format("Abort request attempt %d failed: %s", attempt, e.getMessage()));
                if (attempt < MAX_SEND_ATTEMPTS) {
                    sleepQuietly(retryDelay());
                }
            }
        }
    }

    /**
     * Returns the entry as the database saved it, or the unsaved input when saving fails, so the
     * call still goes ahead without a stored event.
     */
    private CorrelationEntry storeEvent(final CorrelationEntry event) {
        try {
            return UmdDbAdapter.getInstance(context).getEmergencyEventAccess().save(event);
        } catch (final Exception e) {
            Logger.errorWithThrowable(LOG_TAG, e.getMessage(), e);
            return event;
        }
    }

    private void markCancelled(final CorrelationEntry storedEvent) {
        try {
            UmdDbAdapter.getInstance(context).getEmergencyEventAccess().update(daoFactory.markAsCancelled(storedEvent));
        } catch (final Exception e) {
            Logger.errorWithThrowable(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * The endpoints come from string resources; a malformed one becomes the critical exception,
     * which run() answers with the not-sent notification.
     */
    private URL createUrl(final int resId) throws EmergencyEventCriticalException {
        try {
            return new URL(context.getString(resId));
        } catch (final MalformedURLException e) {
            throw new EmergencyEventCriticalException();
        }
    }

    /**
     * Waits longer before the next attempt while the phone reports no data connection.
     */
    private long retryDelay() {
        // The state machine is optional in the Builder; without it the base delay is always used.
        final boolean offline = stateMachine != null
                && EnvironmentStateEvent.matches(stateMachine.getOverallState(), EnvironmentStateEvent.DATA_CONNECTION_INACTIVE);
        return offline ? 2 * RETRY_DELAY_MILLIS : RETRY_DELAY_MILLIS;
    }

    /**
     * @return true when the event was cancelled before or while waiting
     */
    private boolean waitForCancel(final long millis) {
        // The deadline is fixed once; wait can return early through notifyAll or a spurious
        // wakeup, so the remaining time is recomputed after each return. Example: wait(30000)
        // returning after 12 s leaves remaining at about 18000.
        final long end = System.currentTimeMillis() + millis;
        synchronized (cancelMonitor) {
            long remaining = millis;
            while (!cancelled && remaining > 0) {
                try {
                    cancelMonitor.wait(remaining);
                } catch (final InterruptedException e) {
                    // The interrupt ends the wait early and the flag is restored; the result is
                    // then whatever cancelled holds.
                    Thread.currentThread().interrupt();
                    break;
                }
                remaining = end - System.currentTimeMillis();
            }
        }
        return cancelled;
    }

    private static void sleepQuietly(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Any failure while showing the notification is only logged, since it runs from catch blocks
     * of run().
     */
    private void notifyNotSent() {
        try {
            final String header = context.getString(R.string.emergency_critical_not_send_header);
            final String message = context.getString(R.string.emergency_critical_not_send_message);
            de.weltalor.umd.framework.core.service.ServiceLocator.instance.getNotificationHelper().showErrorNotification(context, header, message);
        } catch (final Exception e) {
            Logger.errorWithThrowable(LOG_TAG, e.getMessage(), e);
        }
    }

    public static class Builder {

        private final Context context;
        private CorrelationEntry correlationEntry;
        private EmergencyCallDaoFactory daoFactory;
        private EmergencySignalSource signalSource;
        private EmergencyRequestFactory requestFactory;
        private EmergencyRequestSender requestSender;
        private EnvironmentStateMachine stateMachine;

        public Builder(final Context context) {
            this.context = context;
        }

        public Builder setCorrelationEntry(final CorrelationEntry correlationEntry) {
            this.correlationEntry = correlationEntry;
            return this;
        }

        public Builder setEmergencyCallDaoFactory(final EmergencyCallDaoFactory daoFactory) {
            this.daoFactory = daoFactory;
            return this;
        }

        public Builder setEmergencySignalSource(final EmergencySignalSource signalSource) {
            this.signalSource = signalSource;
            return this;
        }

        public Builder setEmergencyRequestFactory(final EmergencyRequestFactory requestFactory) {
            this.requestFactory = requestFactory;
            return this;
        }

        public Builder setEmergencyRequestSender(final EmergencyRequestSender requestSender) {
            this.requestSender = requestSender;
            return this;
        }

        public Builder setEnvironmentStateMachine(final EnvironmentStateMachine stateMachine) {
            this.stateMachine = stateMachine;
            return this;
        }

        /**
         * @throws IllegalStateException when the entry or one of the collaborators is missing
         */
        public EmergencyCallThread build() {
            // The environment state machine is not required; the other five values are, and a
            // missing one fails here rather than later inside run().
            if (context == null || correlationEntry == null || daoFactory == null || signalSource == null
                    || requestFactory == null || requestSender == null) {
                throw new IllegalStateException("Incomplete emergency call");
            }
            return new EmergencyCallThread(this);
        }
    }
}
