/*
 * Hands sensor data to a consumer thread through a shared, non-null queue. The consumer is held
 * only weakly. Each enqueue offers the item while holding the queue's lock and then notifies on
 * the thread object itself, so a consumer waiting on its own monitor wakes up.
 */
package de.weltalor.umd.accessory.sensor;

import java.lang.ref.WeakReference;
import java.util.Queue;

/**
 * {@link SensorDataQueue} fills up a queue by the data from the UMD sensor.
 * 
 *
 */
public class SensorDataQueue {
	
	private volatile Queue queue;
	private final WeakReference threadRef;
	
	public SensorDataQueue(Queue queue, Thread thr) {
		
		if (queue != null) { this.queue = queue;
		} else throw new IllegalArgumentException("Illegal sensor data queue! <null>");
		
		threadRef = new WeakReference(thr); 
	}
	
	@SuppressWarnings({ "unchecked"})
	public void enqueue(Object o) {
		
		synchronized (queue) {
			this.queue.offer(o);
			
			// Once the thread has been collected, items are still queued but no one is woken.
			if (threadRef != null && threadRef.get() != null)
			synchronized (((Thread) threadRef.get())) {
				((Thread) threadRef.get()).notify();
			}
		}
	}
}
