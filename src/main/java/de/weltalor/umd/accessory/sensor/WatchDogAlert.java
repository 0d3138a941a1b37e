/*
 * Turns watchdog state messages from the sensor into user alerts. Each message records its arrival
 * time. Only states with bit 4 (0x10) set are decoded, bit by bit, into one combined text, which
 * is shown as a notification through the service locator. checkMissingNotification warns
 * separately when the sensor counts as connected, and the context is held weakly, so alerts are
 * skipped once it is gone.
 */
package de.weltalor.umd.accessory.sensor;

import android.content.Context;

import de.weltalor.umd.R;
import de.weltalor.umd.accessory.protocol.messages.StateMessage;
import de.weltalor.umd.framework.core.service.ServiceLocator;
import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;
import de.weltalor.umd.statehandler.EnvironmentStateReporter;

import java.lang.ref.WeakReference;

public class WatchDogAlert {

	// Binary: 00010000 (0x10)
	private final int errorMask = Integer.parseInt("00010000", 2);
	/**
	 * Weak, so this object does not keep the context alive. A cleared reference makes every alert
	 * a no-op.
	 */
	private final WeakReference contextRef;
	private final EnvironmentStateReporter stateHandler;
	/**
	 * Stays 0 until the first watchdog message arrives.
	 */
	private long lastMessageTime = 0;
	
	public WatchDogAlert(WeakReference contextRef) {
		this(contextRef, EnvironmentStateMachine.getInstance());
	}
	
	public WatchDogAlert(WeakReference contextRef, EnvironmentStateReporter stateHandler) {
		super();
		this.contextRef = contextRef;
		this.stateHandler = stateHandler;
	}
	
	private final void notifyResource(Context ctx, int resId){
		
		if (ctx != null)
		
		this.showAlert(ctx, ctx.getString(resId));
	}
	
	private final void showAlert(Context ctx, String message){
		
		if (ctx != null) {
		
			final String header = ctx.getString(R.string.watchdog_alert_header);
			ServiceLocator.instance.getNotificationHelper().showAlertNotification(ctx, header, message);
		}
	}

	public long getLastMessageTime() {return lastMessageTime;}

	/**
	 * Uses the pattern string to join the earlier text with the new resource text, in that order.
	 * Without a context, the body is returned unchanged.
	 */
	protected String combineMessage(Context ctx, int resID, String msgbody) {

		if (ctx != null) {

			if (msgbody != null && msgbody.length() > 0) {
				msgbody = String.format(
						ctx.getString(R.string.watchdog_combined_message_pattern),
								msgbody, ctx.getString(resID));
			} else msgbody = String.format(ctx.getString(resID));
		} return msgbody;
	}
	
	/**
	 * For example, state 0x13 sets bits 0, 1 and 4. Bit 4 passes the mask, index 1 adds the
	 * Bluetooth text and index 2 the G-axis text. Index 5, which is bit 4 itself, has no case.
	 */
	public void handleWatchdogMessage(StateMessage msg) {
		
		this.lastMessageTime = System.currentTimeMillis();
		
		if (!(msg == null || msg.getState() <= 0) && this.contextRef != null) {
				
			if (
					(msg.getState() & this.errorMask) == 
							this.errorMask) {
				
				
				final Context ctx = (Context) this.contextRef.get();
				int state = msg.getState();
				int index = 0; String errormsg = "";
				
				// Scans at most the low 8 bits and stops early once no set bits remain.
				while(state > 0 && index < 8) {
					
					index++; // index 1 stands for Bit0.
					
					if ((state & 0x01) == 0x01) {

						switch (index) {
						
							// GXIS inplausible
							case 2: { errormsg = combineMessage(ctx, R.string.watchdog_gaxis_inplausibel, errormsg); break;}
							// Acceleration module error
							case 3: { errormsg = combineMessage(ctx, R.string.watchdog_accelerationmodule_error, errormsg); break;}
							// Bluetooth error
							case 1: { errormsg = combineMessage(ctx, R.string.watchdog_bluetoothmodule_error, errormsg); break;}
							// Error with EEPROM
							case 4: { errormsg = combineMessage(ctx, R.string.watchdog_eeprom_error, errormsg); break;}
							// Reset request
							case 7: { errormsg = combineMessage(ctx, R.string.watchdog_reset_request, errormsg); break;}
							// Over Flow error
							case 6: { errormsg = combineMessage(ctx, R.string.watchdog_overflow, errormsg); break;}
							default: break;
						}
					} state = state >>> 1;
				}
			
				// If only unhandled bits are set (for example, just 0x10), the unknown-error text
				// shows the raw state, "16". With no context, the empty text reaches showAlert,
				// which ignores it.
				this.showAlert(ctx, errormsg.isEmpty() && ctx != null ? 
						String.format(ctx.getResources().getString(R.string.watchdog_unknown_error), String.valueOf(msg.getState())) : errormsg);
			}
		}
	}
	
	/**
	 * Only warns while the overall state includes SENSOR_CONNECTED.
	 */
	public void checkMissingNotification() {

		if (EnvironmentStateEvent.matches(stateHandler.getOverallState(), EnvironmentStateEvent.SENSOR_CONNECTED))
		this.notifyResource((Context) contextRef.get(), R.string.watchdog_missing_notification);
	}
}
