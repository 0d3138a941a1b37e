package de.weltalor.umd.data.db.event;

import de.weltalor.umd.layer.model.database.emergency.EventType;
import de.weltalor.umd.util.EventActivation;
import de.weltalor.umd.vo.DeviceState;

/**
 * An emergency event as built for the emergency call scheduler (implemented by EmergencyEventImpl).
 */
public interface EmergencyEvent extends CorrelationEntry {

	/**
	 * Builder contract of an emergency event (implemented by EmergencyEventImpl.EmergencyEventBuilder).
	 */
	interface Builder {

		Builder setEventActivation( EventActivation eventActivation );

		Builder setEventType( EventType eventType );

		/**
		 * Also takes over the crash index of the device state.
		 */
		Builder setNetworkData( DeviceState networkData );

		EmergencyEvent build();
	}
}
