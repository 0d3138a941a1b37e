package de.weltalor.umd.util;

/**
 * Runs one current GuardedTask after a delay given in milliseconds, and allows it to be looked up
 * or cancelled.
 */
public interface Scheduler {
    /**
     * Method allowing to schedule a GuardedTask instance
     * with respect to a specific delay (wait time).
     *
     * @param task the task to schedule
     * @param millis the delay (wait time) before executing
     */
    void schedule(GuardedTask task, int millis);

    /**
     * Method allowing to cancel the current GuardedTask instance
     * @return true if they task was aborted, false otherwise
     */
    boolean cancelCurrent();

    /**
     * Method allowing to lookup the current GuardedTask instance
     * @return the current GuardedTask instance
     */
    GuardedTask getTask();
}
