/*
 * Process-wide thread pool that runs submitted Runnables in the background; the single instance is
 * created lazily through a holder class.
 */
package de.weltalor.umd.activity.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

	private static class TaskExecutorHolder {
		public static final TaskExecutor instance = new TaskExecutor();
	}

	private static final TimeUnit keepAliveUnit = TimeUnit.MINUTES;
	private static int poolSize = Runtime.getRuntime().availableProcessors();
	private ExecutorService executor;

	public static TaskExecutor getInstance() {
		return TaskExecutorHolder.instance;
	}

	public void execute(Runnable runnable) {
		executor.execute(runnable);
	}

	private TaskExecutor() {
		final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
		// Because the queue is unbounded, new tasks wait in it instead of adding threads, so the
		// pool stays at poolSize threads, e.g. 4 on a 4-core device.
		executor = new ThreadPoolExecutor(poolSize, poolSize * 2, 1, keepAliveUnit, workQueue);
	}
}
