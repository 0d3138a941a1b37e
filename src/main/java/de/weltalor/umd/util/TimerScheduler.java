/*
 * Schedules one-shot GuardedTasks on a single java.util.Timer and remembers only the most recent
 * one. cancelCurrent cancels that task, purges it from the timer queue and forgets it.
 */
package de.weltalor.umd.util;

import java.util.Timer;

public class TimerScheduler implements Scheduler {
    private final Timer timer = new Timer();
    private GuardedTask task;

    @Override
    public boolean cancelCurrent() {
        if (task != null) {
            task.cancelTask();
            timer.purge();
            task = null;
        }
        // Returns true whether or not a task was held.
        return true;
    }

    @Override
    public GuardedTask getTask() {
        return task;
    }

    @Override
    public void schedule(GuardedTask task, int millis) {
        if (task != null) {
            this.task = task;
            timer.schedule(this.task, millis);
        }
    }
}
