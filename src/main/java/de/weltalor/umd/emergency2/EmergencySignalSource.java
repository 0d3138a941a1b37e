/*
 * Supplies the current signal strength and recent location fixes that the emergency factories
 * read.
 */
package de.weltalor.umd.emergency2;

import de.weltalor.umd.telemetry.SignalStrengthWrapper;
import de.weltalor.umd.vo.LocationWrapperVO;

public interface EmergencySignalSource {

	SignalStrengthWrapper getSignalStrength(); 
	
	LocationWrapperVO[] getLocations(final int numberOfLocations, final boolean getBestMatches); 
	
}
