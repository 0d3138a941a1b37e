package de.weltalor.umd.poll;

import android.content.Context;

import de.weltalor.umd.env.message.GcmMessageProcessor;
import de.weltalor.umd.util.Logger;

/**
 * Schedules the polling of the server by hand, taking the configured skip intervals into account.
 * 
 */
public class PollThread
    extends Thread {

  /**
   * The amount of minutes to wait before the first poll.
   */
  private static final int DEFAULT_TIME_BETWEEN_POLLS_MIN = 30;

  /**
   * The cached context.
   */
  private final Context context;
  /**
   * Built from the same context; with a null context it has no skip intervals, so every poll is
   * scheduled without delay.
   */
  private final PollScheduler scheduler;

  public PollThread(final Context context) {
    this.context = context;
    this.scheduler = new PollScheduler(context);
  }

  /**
   * Waits some time before the first poll. An interruption is logged and the interrupt flag is restored.
   */
  private boolean waitInterval() {
    boolean wasSleeping = true;
    try {
      // 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes; the int arithmetic does not overflow.
      Thread.sleep(DEFAULT_TIME_BETWEEN_POLLS_MIN * 60 * 1000);

    } catch (final InterruptedException e) {
      wasSleeping = false;
      Logger.errorWithThrowable("PollThread", e.getMessage(), e);
      // The restored flag makes pollLoop exit at once, so run does not need the return value.
      Thread.currentThread().interrupt();
    }
    return wasSleeping;
  }

  /**
   * The infinite loop.
   */
  private void pollLoop() {
    // Each pass schedules one poll and then sleeps a random delay. A null context means no poll is
    // ever scheduled.
    while (!Thread.currentThread().isInterrupted() && this.context != null) {
      try {
        final int current = PollScheduler.currentMinuteOfDay();
        // Zero when the current minute lies in no skip interval.
        final long initialDelay = this.scheduler.delayUntilIntervalEnd(current);

        GcmMessageProcessor.getInstance().schedulePolling(this.context, initialDelay);
        Thread.sleep(this.scheduler.nextPollDelay());

      } catch (final Exception e) {
        // Other exceptions are only logged, and the loop goes on with the next pass.
        Logger.errorWithThrowable("PollThread", e.getMessage(), e);
        if (e instanceof InterruptedException) {
          // restore the flag so that the loop ends
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * A thread first waits some time and then goes into a loop scheduling the polls until it is interrupted.
   * 
   * @see Thread#run()
   */
  @Override
  public void run() {
    this.waitInterval();
    this.pollLoop();
  }

}
