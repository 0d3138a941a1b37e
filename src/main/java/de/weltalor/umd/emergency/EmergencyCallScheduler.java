/*
 * Coordinates emergency handling for the app as a process-wide singleton. trigger() decides under
 * a lock whether a detected event may start an emergency call thread. Manual activations skip the
 * 20-second cooldown and other activations must wait it out, and in every case the stored user
 * account must be active. Started threads are queued so cleanUp can cancel those started before a
 * given time and then clear the cooldown. The call* methods instead launch
 * EmergencyDetectedActivity with extras describing the number and the call.
 */
package de.weltalor.umd.emergency;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import de.weltalor.umd.R;
import de.weltalor.umd.data.db.UmdDbDataAccessHelper;
import de.weltalor.umd.data.db.event.CorrelationEntry;
import de.weltalor.umd.data.db.event.UserAccount;
import de.weltalor.umd.emergency2.DefaultEmergencyCallDaoFactory;
import de.weltalor.umd.emergency2.DefaultEmergencyRequestFactory;
import de.weltalor.umd.emergency2.DefaultEmergencyRequestSender;
import de.weltalor.umd.emergency2.DefaultEmergencySignalSource;
import de.weltalor.umd.framework.core.service.ServiceLocator;
import de.weltalor.umd.layer.app.ui.emergency.EmergencyDetectedActivity;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.util.EventActivation;
import de.weltalor.umd.layer.model.database.emergency.EventType;
import de.weltalor.umd.util.Logger;
import de.weltalor.umd.util.UserAccountStatus;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EmergencyCallScheduler implements Cloneable {

    private static class SingletonHolder {
        /**
         * The holder class is loaded on the first getInstance call, so the instance is created
         * lazily, and JVM class initialization makes that thread-safe.
         */
        public final static EmergencyCallScheduler INSTANCE = new EmergencyCallScheduler();
    }

    public static EmergencyCallScheduler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private final static String LOG_TAG = "EmergencyCallScheduler";
    private final static long COOLDOWN_DURATION_IN_SECONDS = 20;

    /**
     * Zero means no activation is recorded, and any other value is a System.nanoTime reading; it
     * is volatile so isCoolingDown sees writes made under the lock.
     */
    private volatile long lastActivationNanos;

    private final Queue<EmergencyCallThread> pendingThreads;
    private final Lock lock;

    private EmergencyCallScheduler() {
        this.lastActivationNanos = 0;
        this.pendingThreads = new ConcurrentLinkedQueue<>();
        this.lock = new ReentrantLock();
    }

    public void trigger(CorrelationEntry correlationEntry, Context ctx) {
        lock.lock();
        try {
            if (ctx == null) {
                // Returning here still unlocks in finally, but the cooldown timestamp is not
                // refreshed.
                return;
            }

            boolean execute = correlationEntry.getEventActivation() == EventActivation.MANUAL;

            if (!execute) {
                execute = isCooldownExpired(lastActivationNanos, COOLDOWN_DURATION_IN_SECONDS);
            }

            if (execute && isUserActive(ctx)) {
                try {
                    processEvent(correlationEntry, ctx);
                } catch (Exception e) {
                    // A failure to build or start the call thread is logged and shown to the user
                    // as an error notification instead of propagating.
                    Logger.errorWithThrowable(LOG_TAG, e.getMessage(), e);
                    String ctaHeader = ctx.getString(R.string.emergency_critical_not_send_header);
                    String ctaMessage = ctx.getString(R.string.emergency_critical_not_send_message);
                    ServiceLocator.instance.getNotificationHelper().showErrorNotification(ctx, ctaHeader, ctaMessage);
                }
            }
            // we have to reset the cooldown here! else many simultaneous detected emergency cases will possibly lead to many emergency calls.
            lastActivationNanos = System.nanoTime();
        } finally {
            lock.unlock();
        }
    }

    private void processEvent(CorrelationEntry correlationEntry, Context ctx) {
        final DefaultEmergencyCallDaoFactory emergencyCallDaoFactory = new DefaultEmergencyCallDaoFactory(ctx);
        final DefaultEmergencyRequestFactory emergencyRequestFactory = new DefaultEmergencyRequestFactory(ctx);
        final DefaultEmergencySignalSource emergencySignalSource = new DefaultEmergencySignalSource(ctx);
        final DefaultEmergencyRequestSender emergencyRequestSender = new DefaultEmergencyRequestSender(ctx);

        final EmergencyCallThread.Builder emergencyCallBuilder = new EmergencyCallThread.Builder(ctx);
        final EmergencyCallThread emergencyCallThread = emergencyCallBuilder
                .setCorrelationEntry(correlationEntry)
                .setEmergencyCallDaoFactory(emergencyCallDaoFactory)
                .setEmergencySignalSource(emergencySignalSource)
                .setEmergencyRequestFactory(emergencyRequestFactory)
                .setEmergencyRequestSender(emergencyRequestSender)
                .setEnvironmentStateMachine(EnvironmentStateMachine.getInstance())
                .build();

        // The thread is queued before it starts so cleanUp can find and cancel it; threads leave
        // the queue only through cleanUp.
        pendingThreads.offer(emergencyCallThread);

        emergencyCallThread.start();
    }

    public final void callNationalNumber(EventActivation eventActivation, EventType eventType, Context ctx) {
        final String nationalNumber = ctx.getResources().getString(R.string.national_call_number);
        // National calls pass on the caller's activation and ask for data to be sent.
        startCall(ctx, true, nationalNumber, eventActivation, eventType);
    }

    public final void callForeignNumber(EventType eventType, Context ctx) {
        final String internationalNumber = ctx.getResources().getString(R.string.international_call_number_unsupported_foreign_countries);
        // Foreign calls pass false for sendData and always count as manual.
        startCall(ctx, false, internationalNumber, EventActivation.MANUAL, eventType);
    }

    public final void callInternationalNumber(EventType eventType, Context ctx) {
        final String internationalNumber = ctx.getResources().getString(R.string.international_call_number);
        startCall(ctx, true, internationalNumber, EventActivation.MANUAL, eventType);
    }

    private void startCall(Context ctx, boolean sendData, String numberString, EventActivation eventActivation, EventType eventType) {
        // No activity is launched unless the current account is active.
        if (!isUserActive(ctx)) {
            return;
        }

        // Create intent
        final Intent emergencyEventIntent = createIntent(eventActivation, ctx);
        emergencyEventIntent.putExtra("CallWithData", sendData);
        emergencyEventIntent.putExtra("NumberToCall", numberString);
        // The extras hold the enums' value codes, not the enum objects.
        emergencyEventIntent.putExtra("EventType", eventType.getValue());
        ctx.startActivity(emergencyEventIntent);

    }

    @NonNull
    private Intent createIntent(EventActivation eventActivation, Context ctx) {
        final Intent emergencyEventIntent = new Intent(ctx, EmergencyDetectedActivity.class);
        emergencyEventIntent.setFlags(272760832);
        emergencyEventIntent.putExtra("Activation", eventActivation.getValue());
        return emergencyEventIntent;
    }

    private boolean isCooldownExpired(long lastActivation, long cooldownDuration) {
        // Integer division truncates to whole seconds: 20.9 s elapsed gives 20, which is not above
        // 20, so expiry needs at least 21 full seconds.
        final long elapsedTimeSinceLastActivation = (System.nanoTime() - lastActivation) / 1_000_000_000;
        // A zero timestamp counts as expired at once, so the first event is never held back.
        return lastActivation == 0 || cooldownDuration < elapsedTimeSinceLastActivation;
    }

    private boolean isUserActive(Context ctx) {
        boolean result = false;
        try {
            final UserAccount userAccount = UmdDbDataAccessHelper.findCurrentUserAccount(ctx);
            // Any lookup failure is logged and treated as an inactive user, which blocks both
            // triggered and direct calls.
            if (userAccount != null && userAccount.getStatus() == UserAccountStatus.ACTIVE) {
                   result = true;
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage());
        }
        return result;
    }

    public synchronized void cleanUp(long lastTime) {
        try {
            // The iterator of ConcurrentLinkedQueue is weakly consistent, so removing entries
            // during the loop does not throw ConcurrentModificationException.
            for (EmergencyCallThread t : pendingThreads) {
                if (t != null && t.getStartTime() < lastTime) {
                    t.cancel(lastTime);
                    pendingThreads.remove(t);
                }
            }

            // The cooldown is cleared even if no thread was cancelled.
            resetCooldown();

        } catch (Exception e) {
            Logger.errorWithThrowable(LOG_TAG, e.getMessage(), e);
        }
    }

    public synchronized boolean isCoolingDown() {
        // True only while a recorded activation is still within its cooldown window.
        return lastActivationNanos != 0 && !isCooldownExpired(lastActivationNanos, COOLDOWN_DURATION_IN_SECONDS);
    }

    public synchronized void resetCooldown() {
        lastActivationNanos = 0;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Rejects cloning so that no second scheduler instance can be made through clone.
        throw new CloneNotSupportedException("Illegal access to the singleton.");
    }

}
