package de.weltalor.umd.env.message;

import android.content.Context;

/**
 * This interface marks the objects that could process push messages (in the 
 * application context) independently.
 */
public interface MessageProcessor {
	/**
	 * Method being implemented by concrete message processor to handle
	 * push message processing.
	 * @param ctx application context
	 * @param msg push message
	 * @return processing success or failure
	 */
	public boolean processMessage(Context ctx, PushMessage msg);
	
	/**
	 * Method implemented that schedules asynchronous polling requests
	 * after the given delay.
	 * @param ctx application context
	 * @param sleep sleep before polling
	 */
	public void schedulePolling(Context ctx, long sleep);
}
