/*
 * Links an event to a location with an order number; all state sits in the builder, which the
 * built instance keeps and reads. Setting an event or a location copies its id, and build() throws
 * IllegalArgumentException when an explicitly set id disagrees with the attached object's id. The
 * static helpers turn a list of LocationData into fresh positions and attach one event to every
 * non-null position in a list.
 */
package de.weltalor.umd.data.db.event;

import de.weltalor.umd.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventPositionImpl implements EventPosition {
	
	public static class EventPositionBuilder {
		
		private Integer emergencyEventId;
		private Integer locationDataId;
		private Integer positionOrder;
		private LocationData locationData;
		private CorrelationEntry emergencyEvent;
		
		/**
		 * A non-null event replaces the stored id with the event's id, even when that id is null;
		 * a null event leaves the stored id as it was.
		 */
		public EventPositionBuilder setEmergencyEvent( CorrelationEntry emergencyEvent ) {
			this.emergencyEvent = emergencyEvent;
			if ( emergencyEvent != null ) {
				setEmergencyEventId( emergencyEvent.getEmergencyEventId() );
			}
			return this;
		}
		
		public EventPositionBuilder setLocationData( LocationData locationData ) {
			this.locationData = locationData;
			if ( locationData != null ) {
				setLocationDataId( locationData.getLocationDataId() );
			}
			return this;
		}
		
		public EventPositionBuilder setEmergencyEventId( Integer emergencyEventId ) {
			this.emergencyEventId = emergencyEventId == null || emergencyEventId.equals( -1 ) ? null: emergencyEventId;
			return this;
		}
		
		public EventPositionImpl build() {
			// Because setEmergencyEvent overwrites the id, a mismatch only arises when
			// setEmergencyEventId runs afterwards with another value, or the event's id changed in
			// between: event id 7, then setEmergencyEventId(5), makes build() throw.
			if ( emergencyEvent != null && emergencyEvent.getEmergencyEventId() != null && emergencyEventId != null ) {
				if ( ! emergencyEvent.getEmergencyEventId().equals( emergencyEventId ) ) {
					throw new IllegalArgumentException( "Illegal emergency event correlation!" );
				}
			}
			// The same check for the location; the location id is stored as given, -1 included,
			// unlike the event id.
			if ( locationData != null && locationData.getLocationDataId() != null && locationDataId != null ) {
				if ( ! locationData.getLocationDataId().equals( locationDataId ) ) {
					throw new IllegalArgumentException( "Illegal emergency event correlation!" );
				}				
			}
			return new EventPositionImpl( this );
		}
		
		public EventPositionBuilder setLocationDataId( Integer locationDataId ) {
			this.locationDataId = locationDataId;
			return this;
		}
		
		public EventPositionBuilder setPositionOrder( Integer positionOrder ) {
			this.positionOrder = positionOrder;
			return this;
		}
	}
	
	private final EventPositionBuilder builder;
	
	protected EventPositionImpl( EventPositionBuilder builder ) {
		this.builder = builder;
	}
	
	/**
	 * This modifies and returns the given list.
	 */
	static public List attachEventToPositions( CorrelationEntry event, List positions ) {
		// Changes the position objects in place and returns the same list; null elements are
		// skipped, and a null event or empty list leaves everything unchanged.
		if ( event != null && positions != null && positions.size() > 0 ) {
			for ( Iterator iter = positions.iterator(); iter.hasNext(); ) {
				EventPosition eventPosition = (EventPosition) iter.next();
				if ( eventPosition != null ) {
					eventPosition.setEmergencyEvent( event );
				}
			}
		}
		return positions;
	}
	
	static public List wrapPositions( List positions ) {
		List newPositions;
		// Each element must be a LocationData; a null element becomes a position without a
		// location. New positions carry no event or order, and a null or empty input still yields
		// a new empty list, never null.
		if ( positions != null && positions.size() > 0 ) {
			newPositions = new ArrayList( positions.size() );
			for ( Iterator iter = positions.iterator(); iter.hasNext(); ) {
				LocationData locationData = (LocationData) iter.next();
				EventPositionBuilder builder = new EventPositionBuilder();
				builder.setLocationData( locationData );
				
				newPositions.add( builder.build() );
			}
		} else {
			newPositions = new ArrayList(0);
		}
		return newPositions;
	}
	
	public Integer getLocationDataId() {
		// Prefers the stored id and falls back to the location's current id, so an id assigned to
		// the location later is seen while none is stored.
		return builder.locationDataId != null ? builder.locationDataId : builder.locationData != null ? builder.locationData.getLocationDataId() : null;
	}

	public Integer getEmergencyEventId() {
		// Same fallback for the event, so an id given to the event after binding, for example
		// through EmergencyEventImpl.setEmergencyEventId, shows here when the stored id is null.
		return builder.emergencyEventId != null ? builder.emergencyEventId : builder.emergencyEvent != null ? builder.emergencyEvent.getEmergencyEventId() : null;
	}
	
	public void setEmergencyEvent( CorrelationEntry event ) {
		// null is ignored, so a position cannot be detached from its event here.
		if ( event != null ) {
			builder.setEmergencyEvent( event );
		}
	}

	public Integer getPositionOrder() {
		return builder.positionOrder;
	}
	
	/**
	 * Compares ids through the getters with their fallbacks, plus order and location data; the
	 * event object itself is not compared.
	 */
	public boolean equals( Object obj ) {
		boolean casted = obj != null && obj instanceof EventPosition;
		if ( casted ) {
			EventPosition eventPosition = (EventPosition) obj;
			casted =
				ObjectUtils.equalsSafe( 
					this.getEmergencyEventId(), eventPosition.getEmergencyEventId() 
				) && ObjectUtils.equalsSafe( 
					this.getLocationDataId(), eventPosition.getLocationDataId()
				) && ObjectUtils.equalsSafe( 
					this.getPositionOrder(), eventPosition.getPositionOrder() 
				) && ObjectUtils.equalsSafe( 
					this.getLocationData(), eventPosition.getLocationData() 
				);
		}
		return casted;
	}

	@Override
	public LocationData getLocationData() {
		return builder.locationData;
	}

	public int hashCode() {
		int hashStart = getEmergencyEventId() != null ? getEmergencyEventId().hashCode() ^ 31 ^ 7 | 73 : 73 ; // 31 --> 11111
		
		if ( getLocationDataId() != null ) {
			hashStart |= getLocationDataId().hashCode() ^ 'Y';
		}
		
		if ( builder.positionOrder != null ) {
			hashStart |= builder.positionOrder.hashCode() >>> 32;
		}
		
		if ( builder.locationData != null ) {
			hashStart |= builder.locationData.hashCode() ^ 3;
		}
		
		return hashStart;
	}

	public void setPositionOrder( Integer positionOrder ) {
		builder.setPositionOrder( positionOrder );
	}

	public String toString() {
		return "emergencyEventId= " + getEmergencyEventId()
		+ ", locationDataId= " + getLocationDataId()    
		+ ", positionOrder= " + getPositionOrder()   
		;

	}
}
