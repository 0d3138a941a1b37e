/*
 * Builds and holds an emergency event whose whole state lives in a builder: the built instance
 * keeps a reference to that builder, and most of its getters read and its setters write the
 * builder's fields. Builder calls made after build() therefore still change the event. The builder
 * setters normalize input: -1 ids and NONE enums become null, a signal info supplies the network
 * id and a device state supplies the crash index. Positions are merged and renumbered from 0 on
 * every add, and build() then binds each non-null position back to the new event.
 */
package de.weltalor.umd.data.db.event;

import de.weltalor.umd.util.EventActivation;
import de.weltalor.umd.layer.model.database.emergency.EventType;
import de.weltalor.umd.util.ObjectUtils;
import de.weltalor.umd.vo.DeviceState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class EmergencyEventImpl implements EmergencyEvent {
	
	public static class EmergencyEventBuilder implements EmergencyEvent.Builder {
		private Integer emergencyEventId;
		private Integer userAccountId;
		private Integer networkDataId;
		private Long eventDate;
		private Integer sequence;
		private Integer smsCorrelationId;
		private Integer crashIndex;
		private EventActivation eventActivation;
		private EventType eventType;
		private List positions;
		private DeviceState networkData;
		private List eventList;
		private String description;
		private Boolean cancelled = Boolean.FALSE;
		/**
		 * Assigned directly, not through setSignalInfo, so it leaves networkDataId untouched; the
		 * copy constructor replaces it, possibly with null.
		 */
		private SignalInfo signalInfo = new SignalInfoImpl.SignalInfoBuilder().build();
		
		/**
		 * Creates a empty emergency event builder.
		 */
		public EmergencyEventBuilder() {
		}
		
		/**
		 * Copy constructor.
		 * @param correlationEntry	the event which must not be <N>U/LL</N> to build a meaningful new instance  
		 */
		public EmergencyEventBuilder( CorrelationEntry correlationEntry ) {
			// Copies the entry through its interface getters; a null entry gives a builder whose
			// fields are all null, so cancelled and signalInfo lose their defaults. The positions
			// list and its position objects are shared: they are renumbered here, and build()
			// rebinds them to the new event. The event list is not copied, and networkDataId comes
			// from getNetworkDataId, which may already be the signal info's id.
			this( 
				/* objects that are to be copied */
				correlationEntry !=null ? correlationEntry.getEmergencyEventId() : null,
				correlationEntry !=null ? correlationEntry.getUserAccountId() : null,
				correlationEntry !=null ? correlationEntry.getNetworkDataId() : null,
				correlationEntry !=null ? correlationEntry.getEventDate() : null,
				correlationEntry !=null ? correlationEntry.getSequence() : null,
				correlationEntry !=null ? correlationEntry.getSmsCorrelationId() : null,
				correlationEntry !=null ? correlationEntry.getCrashIndex() : null,
				correlationEntry !=null ? correlationEntry.getEventActivation() : null,
				correlationEntry !=null ? correlationEntry.getEventType() : null,
				correlationEntry !=null ? correlationEntry.isCancelled() : null,				
				correlationEntry !=null ? correlationEntry.getSignalInfo() : null,
				correlationEntry !=null ? correlationEntry.getPositions() : null,					/* only copy pointers instead of cloning */
				correlationEntry !=null ? correlationEntry.getNetworkData() : null,
				correlationEntry !=null ? correlationEntry.getDescription() : null
			);
		}
		
		/**
		 * Calls all set methods with the given parameters.
		 */
		protected EmergencyEventBuilder( Integer emergencyEventId, Integer userAccountId, Integer networkDataId, Long eventDate,
				Integer sequence, Integer smsCorrelationId, Integer crashIndex, EventActivation eventActivation,
				EventType eventType, Boolean cancelled, SignalInfo signalInfo,
				List positions, DeviceState networkData, String description ) {
			
			setEmergencyEventId( emergencyEventId );
			setUserAccountId( userAccountId );
			setNetworkDataId( networkDataId );
			setEventDate( eventDate );
			setSequence( sequence );
			setSmsCorrelationId( smsCorrelationId );
			setCrashIndex( crashIndex );
			// Runs after setCrashIndex, so a non-null device state replaces the crash index
			// argument with its own, after the -1 to null rule.
			setNetworkData( networkData );
			setEventActivation( eventActivation );
			setEventType( eventType );
			setCancelled( cancelled );
			// Runs after setNetworkDataId, so a non-null signal info's network id wins over the
			// networkDataId argument.
			setSignalInfo( signalInfo );
			addPositions( positions );
			setDescription( description );
		}
		
		/**
		 * null will not change network id 
		 */
		public EmergencyEventBuilder setSignalInfo( SignalInfo signalInfo ) {
			// A non-null signal info overwrites networkDataId with its network id, a -1 id
			// becoming null; a null signal info keeps the id but still clears signalInfo.
			if ( signalInfo != null ) {
				setNetworkDataId( signalInfo.getNetworkId() );
			}
			
			this.signalInfo = signalInfo;
			return this;
		}
		
		/**
		 * NONE is stored as null.
		 */
		public EmergencyEventBuilder setEventActivation( EventActivation eventActivation ) {
			this.eventActivation = eventActivation == null || eventActivation ==  EventActivation.NONE ? null : eventActivation;
			return this;
		}
		
		public EmergencyEventBuilder setEventType( EventType eventType ) {
			// NONE is treated like null, so getEventType never returns EventType.NONE.
			this.eventType = eventType == null || eventType == EventType.NONE ? null : eventType;
			return this;
		}
		
		/**
		 * null will not change crashIndex 
		 */
		public EmergencyEventBuilder setNetworkData( DeviceState networkData ) {
			if ( networkData != null ) {
				setCrashIndex( networkData.getCrashIndex() );
			}
			this.networkData = networkData;
			return this;
		}
		
		public EmergencyEventBuilder setCancelled( Boolean cancelled ) {
			this.cancelled = cancelled;
			return this;
		}
		
		/**
		 * -1 is stored as null.
		 */
		public EmergencyEventBuilder setCrashIndex( Integer crashIndex ) {
			this.crashIndex = crashIndex == null || crashIndex.equals( -1 ) ? null : crashIndex;
			return this;
		}
		
		/**
		 * -1 is stored as null.
		 */
		public EmergencyEventBuilder setEventDate( Long eventDate ) {
			this.eventDate = eventDate == null || -1 == eventDate.intValue() ? null : eventDate;
			return this;
		}
		
		public EmergencyEventBuilder setDescription( String description ) {
			this.description = description;
			return this;
		}
		
		/**
		 * This ignores NULL values. It automatically sets the order numbers to the event.
		 */
		protected EmergencyEventBuilder addPositions( List locPos ) {
			// With no list yet, the given list object is kept as is, not copied. With both
			// present, a new ArrayList holding the old entries and then the new ones replaces it,
			// so neither input list is changed: [a, b] plus [c] gives [a, b, c].
			if ( positions == null ) {
				positions = locPos;
			} else if ( locPos != null ) {
				List merged = new ArrayList();
				merged.addAll( positions );
				merged.addAll( locPos );
				positions = merged;
			}
			
			// set order
			if ( positions != null ) {
				// Renumbers the whole list from 0 on each call, so [a, b, c] gets orders 0, 1, 2
				// whatever orders a and b had before. Each element must be a non-null
				// EventPosition, or the cast or the call fails.
				int seq = 0;
				for ( Iterator iter = positions.iterator(); iter.hasNext(); seq++ ) {
					EventPosition aPosition = (EventPosition) iter.next();
					aPosition.setPositionOrder( seq );
				}
			}
			
			return this;
		}
		
		/**
		 * This ignores NULL values. It automatically sets the order numbers to the event.
		 */
		protected EmergencyEventBuilder addPositionArray( EventPosition... loc ) {
			// Arrays.asList gives a fixed-size view of the array; it can be stored as positions
			// because later adds build a new list instead of appending to it.
			List list = loc != null ? Arrays.asList( loc ) : null;
			addPositions( list );
			return this;
		}
		
		/**
		 * Attach the emergency event to the attached event positions and use the current order value of the list. 
		 */
		protected final CorrelationEntry bindEvent(CorrelationEntry event) {
			// Runs only from build(), after the instance exists, so each position can copy the
			// event and its id; null elements are skipped and each order is reset to the list
			// index.
			if ( positions != null ) {
				for ( int i = 0; i < positions.size(); i++ ) {
					EventPosition ep = (EventPosition) positions.get( i ) ;
					if ( ep != null ) {
						ep.setEmergencyEvent( event );
						ep.setPositionOrder( i );
					}
				}
			}
			return event;
		}
		
		public EmergencyEventBuilder setEmergencyEventId( Integer emergencyEventId ) {
			// -1 counts as no id and is stored as null; the sequence, network data, SMS
			// correlation and user account setters below apply the same rule.
			this.emergencyEventId = emergencyEventId == null || emergencyEventId.equals( -1 )  ? null : emergencyEventId;
			return this;
		}
		
		public EmergencyEventBuilder setEventList( List eventList ) {
			// The event list is kept as given and also wrapped: each element must be a
			// LocationData and becomes a new position appended after the existing ones. A null or
			// empty list still makes positions a non-null empty list when none were set.
			this.eventList = eventList;
			addPositions( EventPositionImpl.wrapPositions( eventList ) );
			return this;
		}
		
		public EmergencyEventBuilder setSequence( Integer sequence ) {
			this.sequence = sequence == null || sequence.equals( -1 ) ? null : sequence;
			return this;
		}
		
		public EmergencyEventBuilder setNetworkDataId( Integer networkDataId ) {
			this.networkDataId = networkDataId == null || networkDataId.equals( -1 ) ? null : networkDataId;
			return this;
		}
		
		public EmergencyEventBuilder setSmsCorrelationId( Integer smsCorrelationId ) {
			this.smsCorrelationId = smsCorrelationId == null || smsCorrelationId.equals( -1 ) ? null : smsCorrelationId;
			return this;
		}
		
		public EmergencyEventBuilder setUserAccountId( Integer userAccountId ) {
			this.userAccountId = userAccountId == null || userAccountId.equals( -1 ) ? null : userAccountId;
			return this;
		}
		
		public EmergencyEventImpl build() {
			// The instance keeps this builder rather than a copy, so calling build() twice yields
			// two events that share one state.
			EmergencyEventImpl instance = new EmergencyEventImpl( this );
			
			// now bind events to the positions
			bindEvent( instance );
			
			return instance;
		}		
	}
	private final EmergencyEventBuilder builder;
	
	protected EmergencyEventImpl( EmergencyEventBuilder builder ) {
		this.builder = builder;
	}
	
	/**
	 * The Long is narrowed with intValue, so 5L becomes 5; null is ignored, and -1 becomes null
	 * through the builder setter.
	 */
	public void setEmergencyEventId( Long emergencyEventId ) {
		if ( emergencyEventId != null ) {
			builder.setEmergencyEventId( emergencyEventId.intValue() );
		}
	}

	public Integer getUserAccountId() {
		return builder.userAccountId;
	}

	/**
	 * The firmware version is kept as the sequence (EventNumber); -1 is stored as null.
	 */
	@Override
	public void setFirmwareVersion( Integer firmwareVersion ) {
		builder.setSequence( firmwareVersion );
	}

	public Integer getEmergencyEventId() {
		return builder.emergencyEventId;
	}

	public Integer getNetworkDataId() {
		// Prefers the stored id and falls back to the signal info's current id, which matters when
		// the stored id is null, for example after a -1 was given or when the signal info got its
		// id later through setNetworkId.
		return builder.networkDataId != null ? builder.networkDataId : builder.signalInfo != null ? builder.signalInfo.getNetworkId() : null;
	}
	
	/**
	 * Walks the positions that have location data, in list order. A position becomes the candidate
	 * only if its order is greater than the previous visited order, starting from 0; otherwise the
	 * candidate is cleared. Orders 0, 1, 2 give the last location; orders 2, 1 clear it at the
	 * second, so the first location is returned; a single position with order 0 also returns the
	 * first. No position with location data gives null.
	 */
	public LocationData getLocationData() {
		LocationData emergencyLocation = null;
		LocationData firstLocation = null;
		if ( getPositions() != null && getPositions().size() > 0 ) {
			int lastOrder = 0;
			for ( int i = 0; i < getPositions().size(); i++ ) {
				EventPosition position = (EventPosition) getPositions().get( i );
				if ( position != null && position.getLocationData() != null ) {
					if ( firstLocation == null ) {
						firstLocation = position.getLocationData();
					}
					if ( position.getPositionOrder() != null && position.getPositionOrder().intValue() > lastOrder ) {
						emergencyLocation = position.getLocationData();
					} else {
						emergencyLocation = null;
					}
					lastOrder = position.getPositionOrder().intValue();
				}
			}
			if ( emergencyLocation == null ) {
				emergencyLocation = firstLocation;
			}
		}
		return emergencyLocation;
	}

	/**
	 * Compares against any CorrelationEntry through getters, so fallback values from
	 * getNetworkDataId and getCrashIndex take part; description and event list are not compared,
	 * and getUserAccount is null on this side.
	 */
	public boolean equals( Object obj ) {
		boolean casted = obj != null && obj instanceof CorrelationEntry;
		if ( casted ) {
			CorrelationEntry emergencyEvent = (CorrelationEntry) obj;
			casted = ObjectUtils.equalsSafe( this.getEmergencyEventId(), emergencyEvent.getEmergencyEventId() )
				&& ObjectUtils.equalsSafe( this.getUserAccountId(), emergencyEvent.getUserAccountId() )
				&& ObjectUtils.equalsSafe( this.getNetworkDataId(), emergencyEvent.getNetworkDataId() )
				&& ObjectUtils.equalsSafe( this.getEventDate(), emergencyEvent.getEventDate() )
				&& ObjectUtils.equalsSafe( this.getSequence(), emergencyEvent.getSequence() )
				&& ObjectUtils.equalsSafe( this.getSmsCorrelationId(), emergencyEvent.getSmsCorrelationId() )
				&& ObjectUtils.equalsSafe( this.getCrashIndex(), emergencyEvent.getCrashIndex() )
				&& ObjectUtils.equalsSafe( this.getEventActivation(), emergencyEvent.getEventActivation())
				&& ObjectUtils.equalsSafe( this.getEventType(), emergencyEvent.getEventType() )
				&& ObjectUtils.equalsSafe( this.isCancelled(), emergencyEvent.isCancelled() )
				&& ObjectUtils.equalsSafe( this.getSignalInfo(), emergencyEvent.getSignalInfo() )
				&& ObjectUtils.equalsSafe( this.getUserAccount(), emergencyEvent.getUserAccount() )
				&& ObjectUtils.listsEqual( this.getPositions(), emergencyEvent.getPositions() )
				&& ObjectUtils.equalsSafe( this.getNetworkData(), emergencyEvent.getNetworkData() );
		}
		return casted;
	}

	public Long getEventDate() {
		return builder.eventDate;
	}

	public SignalInfo getSignalInfo() {
		return builder.signalInfo;
	}

	public int hashCode() {
		// hash start value
		int hash = builder.emergencyEventId != null ? builder.emergencyEventId.hashCode() ^ 'Y' | 13 : 13 ;
		if ( builder.userAccountId != null ) {
			hash |= builder.userAccountId.hashCode() ^ 31 ^ 7;
		}
		if ( builder.networkDataId != null ) {
			hash |= builder.networkDataId.hashCode() >>> 32;
		}
		if ( builder.eventDate != null ) {
			hash |= builder.eventDate.hashCode() ^ 3;
		}
		if ( builder.sequence != null ) {
			hash |= builder.sequence.hashCode() + 17;
		}
		if ( builder.smsCorrelationId != null ) {
			hash |= builder.smsCorrelationId.hashCode() ^ 13 ^ 17;
		}

		if ( builder.crashIndex != null ) {
			hash |= builder.crashIndex.hashCode() ^ 3;
		}
		
		if ( builder.eventActivation != null ) {
			hash |= builder.eventActivation.hashCode() ^ 3;
		}
		if ( builder.eventType != null ) {
			hash |= builder.eventType.hashCode() ^ 'I';
		}
		
		if ( builder.cancelled != null ) {
			hash |= builder.cancelled.hashCode() ^ 'I';
		}
		if ( builder.signalInfo != null ) {
			hash |= 13 ^ ( builder.signalInfo.hashCode() ^ 'I' ^ 31);
		}
		if ( builder.networkData != null ) {
			hash |= builder.networkData.hashCode() >>> 32;
		}
		return hash;
	}

	public Integer getSequence() {
		return builder.sequence;
	}

	public Boolean isCancelled() {
		return builder.cancelled;
	}

	public Integer getCrashIndex() {
		// Falls back to the device state's crash index when none is stored and that index is 0 or
		// more; a device index of -1 gives null.
		return builder.crashIndex != null ? builder.crashIndex : builder.networkData != null && builder.networkData.getCrashIndex() >= 0 ? Integer.valueOf( builder.networkData.getCrashIndex() ) : null;
	}

	@Override
	public UserAccount getUserAccount() {
		// No user account is held, so this always returns null, and equals compares it as null on
		// this side.
		return null;
	}

	@Override
	public DeviceState getNetworkData() {
		return builder.networkData;
	}

	@Override
	public List getEventList() {
		return builder.eventList;
	}

	@Override
	public EventActivation getEventActivation() {
		return builder.eventActivation;
	}

	@Override
	public void setSmsCorrelationId( Integer smsCorrelationId ) {
		builder.setSmsCorrelationId( smsCorrelationId );
	}

	public List getPositions() {
		return builder.positions;
	}

	@Override
	public String toString() {
		// The event type is printed under the label eventContextId.
		return "emergencyEventId= " + getEmergencyEventId() 
		+ ", userAccountId= " + getUserAccountId()    
		+ ", networkDataId= " + getNetworkDataId()   
		+ ", smsCorrelationId= " + getSmsCorrelationId()  
		+ ", crashIndex= " + getCrashIndex() 
		+ ", eventActivation= " + getEventActivation()  
		+ ", eventContextId= " + getEventType() 
		+ ", isCancelled= " + isCancelled() 
		+ ", eventDate= " + getEventDate()  
		+ ", crashIndex= " + getCrashIndex() 
		; 
	}

	@Override
	public Integer getSmsCorrelationId() {
		return builder.smsCorrelationId;
	}

	public String getDescription() {
		return builder.description;
	}

	public EventType getEventType() {
		return builder.eventType;
	}
	
	@Override
	public void setSignalInfo( SignalInfo signalInfo ) {
		// Goes through the builder setter, so a non-null signal info also replaces the network
		// data id.
		builder.setSignalInfo( signalInfo );
	}

	@Override
	public void setCancelled( Boolean cancelled ) {
		builder.setCancelled( cancelled );
	}

	/**
	 * This ignores NULL values. It automatically sets the order numbers to the event.
	 */
	public void addPositions( List positions ) {
		// Positions added after build() are merged and renumbered but not bound to this event,
		// since bindEvent only runs in build().
		builder.addPositions( positions );
	}
}
