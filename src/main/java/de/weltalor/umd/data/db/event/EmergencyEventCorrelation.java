/*
 * Keeps one event correlation's ids and linked objects in a builder and answers each EventHolder
 * getter straight from that builder's fields. Each id getter prefers the id set explicitly and
 * otherwise asks the attached object. build() refuses a builder whose explicit id contradicts the
 * id of its attached object. The record holds the builder itself rather than copies of its fields,
 * so setLocationData on the record, or any builder call made after build(), changes what the
 * record returns.
 */
package de.weltalor.umd.data.db.event;

import de.weltalor.umd.util.ObjectUtils;

/**
 * An emergency event correlation, created through its builder.
 * @see EventHolder
 * @see CorrelationEntry
 */
public class EmergencyEventCorrelation implements EventHolder {

	/**
	 * All state lives in this builder, which the record shares with whoever created it.
	 */
	private final EmergencyEventCorrelationBuilder builder;
	
	protected EmergencyEventCorrelation(EmergencyEventCorrelationBuilder builder) {
		this.builder = builder;
	}

	/** {@inheritDoc} */
	@Override
	public Integer getLocationDataId() {
		// The explicit eventId wins, then the attached event's id, else null. Example: eventId 4
		// with an event whose id is 9 gives 4, and eventId null gives 9. withEvent copies the
		// event's id into eventId, so the fallback only applies when eventId was left or set to
		// null.
		return builder.eventId != null ? builder.eventId : builder.event != null ? builder.event.getLocationDataId() : null;
	}

	/** {@inheritDoc} */
	@Override
	public Integer getEmergencyEventId() {
		// Same precedence: the explicit id first, then the attached CorrelationEntry's event
		// id, else null.
		return builder.userId != null ? builder.userId : builder.userAccount != null ? builder.userAccount.getEmergencyEventId() : null;
	}

	/** {@inheritDoc} */
	@Override
	public void setLocationData(LocationData locationData) {
		// Goes through withEvent, so a non-null location also replaces eventId with its own id,
		// and the consistency checks of build() are not run again.
		builder.withEvent(locationData);
	}

	/** {@inheritDoc} */
	@Override
	public Integer getPositionOrder() {
		return builder.sourceId;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		boolean same = true;
		// Any EventHolder implementation can match, since only the values returned by the getters
		// are compared pairwise through ObjectUtils.equalsSafe. A null or non-EventHolder argument
		// gives false.
		if (o != null && o instanceof EventHolder) {
			EventHolder other = (EventHolder) o;
			same = same && ObjectUtils.equalsSafe(getEmergencyEvent(), other.getEmergencyEvent()) &&
					ObjectUtils.equalsSafe(getPositionOrder(), other.getPositionOrder()) &&
					ObjectUtils.equalsSafe(getLocationDataId(), other.getLocationDataId()) &&
					ObjectUtils.equalsSafe(getNetworkDataId(), other.getNetworkDataId()) &&
					ObjectUtils.equalsSafe(getLocationData(), other.getLocationData()) &&
					ObjectUtils.equalsSafe(getEmergencyEvent(), other.getEmergencyEvent()) &&
					ObjectUtils.equalsSafe(getSignalInfo(), other.getSignalInfo());
		} else {
			return false;
		}
		return same;
	}

	/** {@inheritDoc} */
	@Override
	public Long getEventDate() {
		return builder.timestamp;
	}

	/** {@inheritDoc} */
	@Override
	public LocationData getLocationData() {
		return builder.event;
	}

	/** {@inheritDoc} */
	@Override
	public SignalInfo getSignalInfo() {
		return builder.reference;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Fields are merged with bitwise OR, so bits are only ever added. Example: userId 5 starts
		// at (17 + 5) | 3 = 23, as + binds tighter than |, and a null userId starts at 3.
		int hash = builder.userId != null ? 17 + builder.userId.hashCode() | 3 : 3;
		if (builder.sourceId != null) {
			hash |= (13 ^ builder.sourceId.hashCode()) ^ 17;
		}
		if (builder.eventId != null) {
			hash |= 3 ^ builder.eventId.hashCode();
		}
		if (builder.fileId != null) {
			hash |= 3 ^ builder.fileId.hashCode();
		}
		if (builder.event != null) {
			hash |= 73 ^ builder.event.hashCode();
		}
		if (builder.userAccount != null) {
			hash |= 73 ^ builder.userAccount.hashCode();
		}
		if (builder.reference != null) {
			hash |= (73 ^ builder.reference.hashCode()) ^ 31 ^ 13;
		}
		return hash;
	}

	/** {@inheritDoc} */
	@Override
	public CorrelationEntry getEmergencyEvent() {
		return builder.userAccount;
	}

	/** {@inheritDoc} */
	@Override
	public Integer getNetworkDataId() {
		return builder.fileId != null ? builder.fileId : builder.reference != null ? builder.reference.getNetworkId() : null;
	}
	
	public static class EmergencyEventCorrelationBuilder {
		private Integer userId;
		private Integer sourceId;
		private Integer eventId;
		private Integer fileId;
		private Long timestamp;
		private LocationData event;
		private CorrelationEntry userAccount;
		private SignalInfo reference;

		public EmergencyEventCorrelationBuilder withUserAccount(CorrelationEntry correlationEntry) {
			this.userAccount = correlationEntry;
			// Copies the entry's id into userId, so an entry whose id is null also clears an
			// earlier explicit userId. A null entry leaves userId untouched.
			if (userAccount != null) {
				withUserId(userAccount.getEmergencyEventId());
			}
			return this;
		}

		public EmergencyEventCorrelationBuilder withEvent(LocationData locationData) {
			this.event = locationData;
			if (event != null) {
				withEventId(event.getLocationDataId());
			}
			return this;
		}

		public EmergencyEventCorrelationBuilder withReference(SignalInfo signalInfo) {
			this.reference = signalInfo;
			if (reference != null) {
				withFileId(reference.getNetworkId());
			}
			return this;
		}

		public EmergencyEventCorrelationBuilder withUserId(Integer userId) {
			this.userId = userId;
			return this;
		}

		public EmergencyEventCorrelationBuilder withTimestamp(Long timestamp) {
			this.timestamp = timestamp;
			return this;
		}
		
		public EmergencyEventCorrelation build() {
			// Each check fires only when the attached object's id and the explicit id are both
			// non-null and differ. Example: withUserAccount(entry with id 5) then withUserId(7)
			// throws, while the reverse order passes because withUserAccount overwrites userId
			// with 5.
			if ((userAccount != null && userAccount.getEmergencyEventId() != null) && userId != null && !userAccount.getEmergencyEventId().equals(userId)) {
				throw new IllegalArgumentException("Illegal emergency event correlation!");
			} else if (event != null && event.getLocationDataId() != null && eventId != null && !event.getLocationDataId().equals(eventId)) {
				throw new IllegalArgumentException("Illegal emergency event correlation!");
			} else if (reference != null && reference.getNetworkId() != null && fileId != null && !reference.getNetworkId().equals(fileId)) {
				throw new IllegalArgumentException("Illegal emergency event correlation!");
			} else {
				return new EmergencyEventCorrelation(this);
			}
		}

		public EmergencyEventCorrelationBuilder withEventId(Integer eventId) {
			this.eventId = eventId;
			return this;
		}

		public EmergencyEventCorrelationBuilder withFileId(Integer fileId) {
			this.fileId = fileId;
			return this;
		}

		public EmergencyEventCorrelationBuilder withSourceId(Integer sourceId) {
			this.sourceId = sourceId;
			return this;
		}
	}

}
