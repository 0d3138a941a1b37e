/*
 * Wraps a TimerTask so that each run of the subclass's execute() and each cancelTask() call hold
 * the same ReentrantLock, so a cancel cannot interleave with a running execution. The repeating
 * flag is only stored and exposed for callers.
 */
package de.weltalor.umd.util;

import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class GuardedTask extends TimerTask {
    protected Lock lock = new ReentrantLock();
    protected boolean cancelled = false;
    private final boolean repeating;

    public GuardedTask(boolean repeating) {
        this.repeating = repeating;
    }

    public boolean isRepeating() {
        return repeating;
    }

    public synchronized boolean cancelTask() {
        lock.lock();
        try {
            cancelled = true;
            cancel();
        } catch (Exception ex) {
        } finally {
            lock.unlock();
        }
        return cancelled;
    }

    @Override
    public boolean cancel() {
        return super.cancel();
    }

    @Override
    public void run() {
        lock.lock();
        try {
            execute();
        } finally {
            // The flag is set after every run, whether execute() returned normally or threw.
            cancelled = true;
            lock.unlock();
        }
    }

    protected abstract void execute();
}
