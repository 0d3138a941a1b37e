/*
 * Receives battery broadcasts and forwards only changes to the EnvironmentStateMachine. Each
 * onReceive first reports a plug-state change as a charging or not-charging event. It then maps
 * the charge percentage to group 20, 40 or 100 and pushes BATTERY_LEVEL_CHANGED with that group in
 * a bundle. The plugged and batteryGroup fields start at -1 and keep the last forwarded values.
 * getBatteryLevel reads back from the state machine instead of these fields, and returns 100 while
 * charging.
 */
package de.weltalor.umd.env;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import de.weltalor.umd.statehandler.EnvironmentStateEvent;
import de.weltalor.umd.statehandler.EnvironmentStateMachine;

/**
 * broadcast receiver which is notified when the State of the battery changes (charging, battery level).
 */
public class BatteryMonitor extends BroadcastReceiver {

	/**
	 * plugged-status
	 */
	private int plugged = -1;
	
	/**
	 * current battery-group
	 */
	private int batteryGroup = -1;
	
	
	public static final int getBatteryLevel(){
		int level = 0;
		
		if(EnvironmentStateEvent.matches(EnvironmentStateMachine.getInstance().getOverallState(), EnvironmentStateEvent.BATTERY_CHARGING))
			level = 100;
		else 
			level = EnvironmentStateMachine.getInstance().getBatteryGroup();
		
		return level;
			
	}
	
	
	/**
	 * handle battery levels.
	 * @param context
	 * @param intent
	 */
	protected final void handleLevelChanged(Context context, Intent intent){
		if(intent != null){
			final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			final int max   = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			
			if(max > -1 && level > -1){
				// Truncated percentage: level 37 at scale 50 gives 74, so group 100; level 9 at
				// scale 50 gives 18, so group 20.
				final int currentBatteryGroup = toBatteryGroup((int)(((float)level/max)*100));
				// While no group is stored (-1), every reading is sent, even a -1 group; once a
				// group is stored, only a different group that is not -1 is sent and stored.
				if(this.batteryGroup == -1 || (this.batteryGroup != currentBatteryGroup && currentBatteryGroup != -1)){
					final Bundle pushBundle = new Bundle();
					pushBundle.putInt("BatteryGroup", currentBatteryGroup);
					EnvironmentStateMachine.getInstance().processEvent(context, pushBundle, EnvironmentStateEvent.BATTERY_LEVEL_CHANGED);
					this.batteryGroup = currentBatteryGroup;
				}
			}
		}
	}
	
	/**
	 * handle plugged events.
	 * 
	 * @param context
	 * @param intent
	 */
	protected final void handlePluggedChanged(Context context, Intent intent){
		final int pluggedIn = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		
		// A missing EXTRA_PLUGGED reads as -1, which matches neither branch but is still stored,
		// so the next 0 or positive value is reported again.
		if(pluggedIn != this.plugged){
			if(pluggedIn == 0){
				EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.BATTERY_NOT_CHARGING);
			}				
			else if(pluggedIn > 0) {
				EnvironmentStateMachine.getInstance().reportEvent(context, EnvironmentStateEvent.BATTERY_CHARGING);
			}
			this.plugged = pluggedIn;
		}
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Plug state goes first, so a charging event reaches the state machine before the level
		// event from the same broadcast.
		handlePluggedChanged(context, intent);
		
		handleLevelChanged(context, intent);
	}
	

	/**
	 * maps the passed battery-level to the defined battery-groups.
	 * @param currentLevel
	 * @return
	 */
	protected static final int toBatteryGroup(int currentLevel){
		// Boundaries: 20 maps to 20, 21 to 40, 41 to 100; negative values and values over 100 give
		// -1.
		return (currentLevel >= 0 && currentLevel <= 20) ? 20 : 
				(currentLevel > 20 && currentLevel <= 40) ? 40 :
					(currentLevel > 40 && currentLevel <=100) ? 100 : -1;
	}
}
