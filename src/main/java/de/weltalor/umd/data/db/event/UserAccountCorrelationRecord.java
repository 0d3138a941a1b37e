/*
 * Keeps a sensor record's columns in a builder and serves the SensorDataContract getters from it.
 * The contract's setter names on the builder are routed to the builder's own with-methods and so
 * to fixed fields. The account id getter prefers the explicit accountId and falls back to the
 * attached UserAccount, and build() rejects a builder whose two account ids disagree. Every status
 * write goes through withStatus, so ILLEGAL is never stored. The record holds the builder itself,
 * so setSensorStatus and any builder call after build() change what the getters return.
 */
package de.weltalor.umd.data.db.event;

import de.weltalor.umd.util.ObjectUtils;
import de.weltalor.umd.util.SensorStatus;

/**
 * Eine Korrelation zwischen einem Sensor- und einem Benutzerkonto.
 * @see SensorEvent
 * @see UserAccount
 */
public class UserAccountCorrelationRecord implements SensorDataContract {

	/**
	 * Shared with the builder; getters read its fields on each call and nothing is copied.
	 */
	private UserAccountCorrelationRecordBuilder builder;

	protected UserAccountCorrelationRecord(UserAccountCorrelationRecordBuilder builder) {
		this.builder = builder;
	}

	/**@inheritDoc*/
	@Override
	public Integer getUserAccountId() {
		// Example: accountId 8 with a correlation whose id is 3 gives 8, accountId null gives 3,
		// and neither gives null. withCorrelation already copies the correlation's id into
		// accountId, so the fallback only applies when that copy is null.
		return builder.accountId != null ? builder.accountId : builder.correlation != null ? builder.correlation.getUserAccountId() : null;
	}

	/**@inheritDoc*/
	@Override
	public Integer getEmergencyEventId() {
		return builder.userId;
	}

	/**@inheritDoc*/
	@Override
	public String getSensorCode() {
		return builder.firstName;
	}

	/**@inheritDoc*/
	@Override
	public SensorStatus getSensorStatus() {
		return builder.status;
	}

	/**@inheritDoc*/
	@Override
	public boolean equals(Object o) {
		boolean same = true;
		// Only SensorEvent arguments can match. The ten getter values are compared pairwise
		// through ObjectUtils.equalsSafe, and isCancelled is not among them.
		if (o != null && o instanceof SensorEvent) {
			SensorEvent other = (SensorEvent) o;
			same = same && ObjectUtils.equalsSafe(getEmergencyEventId(), other.getEmergencyEventId()) &&
					ObjectUtils.equalsSafe(getUserAccountId(), other.getUserAccountId()) &&
					ObjectUtils.equalsSafe(getEventDate(), other.getEventDate()) &&
					ObjectUtils.equalsSafe(getSensorName(), other.getSensorName()) &&
					ObjectUtils.equalsSafe(getSensorCode(), other.getSensorCode()) &&
					ObjectUtils.equalsSafe(getSensorModel(), other.getSensorModel()) &&
					ObjectUtils.equalsSafe(getDescription(), other.getDescription()) &&
					ObjectUtils.equalsSafe(getUserAccount(), other.getUserAccount()) &&
					ObjectUtils.equalsSafe(getSensorType(), other.getSensorType()) &&
					ObjectUtils.equalsSafe(getSensorStatus(), other.getSensorStatus());
		} else {
			return false;
		}
		return same;
	}

	/**@inheritDoc*/
	@Override
	public Long getEventDate() {
		return builder.timestamp;
	}

	/**@inheritDoc*/
	@Override
	public String getSensorName() {
		return builder.lastName;
	}

	/**@inheritDoc*/
	@Override
	public String getSensorType() {
		return builder.title;
	}

	/**@inheritDoc*/
	@Override
	public String getSensorModel() {
		return builder.middleName;
	}

	/**@inheritDoc*/
	@Override
	public UserAccount getUserAccount() {
		return builder.correlation;
	}

	/**@inheritDoc*/
	@Override
	public Boolean isCancelled() {
		return builder.active;
	}

	/**@inheritDoc*/
	@Override
	public String getDescription() {
		return builder.nickName;
	}

	/**@inheritDoc*/
	@Override
	public void setSensorStatus(SensorStatus sensorStatus) {
		// Goes through withStatus, so ILLEGAL is stored as null.
		builder.withStatus(sensorStatus);
	}

	/**@inheritDoc*/
	@Override
	public int hashCode() {
		// Fields are merged with bitwise OR, so bits only accumulate. Example: userId 5 starts at
		// 17 | (89 ^ 5) = 17 | 92 = 93, since ^ binds tighter than |, and a null userId starts at
		// 17.
		int hash = builder.userId != null ? 17 |  89 ^ builder.userId.hashCode() : 17;
		if (builder.accountId != null) {
			hash |= 7 ^ 31 ^ builder.accountId.hashCode();
		}
		if (builder.timestamp != null) {
			// An int shift distance is taken modulo 32, so >>> 32 leaves the timestamp's hash
			// unchanged before the OR.
			hash |= builder.timestamp.hashCode() >>> 32;
		}
		if (builder.lastName != null) {
			hash |= 17 +  builder.lastName.hashCode();
		}
		if (builder.firstName != null) {
			hash |= 17 ^ 13  ^ builder.firstName.hashCode();
		}
		if (builder.middleName != null) {
			hash |= 3 ^ builder.middleName.hashCode();
		}
		if (builder.nickName != null) {
			hash |= 3 ^ builder.nickName.hashCode();
		}
		if (builder.title != null) {
			hash |= 73 ^ builder.title.hashCode();
		}
		if (builder.correlation != null) {
			hash |= (73 ^ builder.correlation.hashCode()) ^ 31 ^ 13;
		}
		if (builder.status != null) {
			hash |= (31 ^ builder.status.hashCode()) ^ 13;
		}
		return hash;
	}

	public static class UserAccountCorrelationRecordBuilder implements SensorDataContract.Builder {
		private Integer userId;
		private Integer accountId;
		private Long timestamp;
		private String lastName;
		private String firstName;
		private String middleName;
		private String nickName;
		private String title;
		private UserAccount correlation;
		private SensorStatus status;
		private Boolean active;

		public UserAccountCorrelationRecordBuilder() {
		}

		/*
		 * SensorDataContract.Builder: the Sensor columns mapped onto the fields above.
		 */

		@Override
		public UserAccountCorrelationRecordBuilder setDeviceCode(String deviceCode) {
			// Stored in title and read back through getSensorType.
			return withTitle(deviceCode);
		}

		@Override
		public UserAccountCorrelationRecordBuilder setStatus(SensorStatus sensorStatus) {
			return withStatus(sensorStatus);
		}

		@Override
		public UserAccountCorrelationRecordBuilder setCreationTime(long creationTime) {
			// The primitive is boxed, so this route never stores a null timestamp.
			return withTimestamp(creationTime);
		}

		@Override
		public UserAccountCorrelationRecordBuilder setSynchronized(Boolean registeredInBackend) {
			// Stored in active, which isCancelled returns.
			return withActive(registeredInBackend);
		}

		@Override
		public UserAccountCorrelationRecordBuilder setUserAccount(UserAccount userAccount) {
			// Goes through withCorrelation, so the account's id is copied into accountId as well.
			return withCorrelation(userAccount);
		}

		@Override
		public UserAccountCorrelationRecordBuilder setBluetoothProtocol(String protocolVersion) {
			// Stored in nickName and read back through getDescription.
			return withNickName(protocolVersion);
		}

		@Override
		public UserAccountCorrelationRecordBuilder setHardwareVersion(String hardwareVersion) {
			// Stored in middleName and read back through getSensorModel.
			return withMiddleName(hardwareVersion);
		}

		@Override
		public UserAccountCorrelationRecordBuilder setSoftwareMajor(String softwareMajor) {
			// Stored in lastName and read back through getSensorName.
			return withLastName(softwareMajor);
		}

		@Override
		public UserAccountCorrelationRecordBuilder setSoftwareMinor(String softwareMinor) {
			// Stored in firstName and read back through getSensorCode.
			return withFirstName(softwareMinor);
		}

		/**
		 * @param userAccountCorrelation
		 * @return the Builder object.
		 */
		public UserAccountCorrelationRecordBuilder withCorrelation(UserAccount userAccountCorrelation) {
			this.correlation = userAccountCorrelation;
			if (correlation != null) {
				// Copies the account's id into accountId. An account whose id is null clears an
				// earlier explicit accountId, and a null account leaves it untouched.
				withAccountId(correlation.getUserAccountId());
			}
			return this;
		}

		/**
		 * @param sensorStatus
		 * @return the Builder object.
		 */
		public UserAccountCorrelationRecordBuilder withStatus(SensorStatus sensorStatus) {
			// ILLEGAL is folded into null, so getSensorStatus can return null but never ILLEGAL.
			this.status = sensorStatus == null || sensorStatus == SensorStatus.ILLEGAL ? null : sensorStatus;
			return this;
		}

		/**
		 * Setzt die aktiv-Boolean.
		 * @param active
		 * @return the Builder object.
		 */
		public UserAccountCorrelationRecordBuilder withActive(Boolean active) {
			this.active = active;
			return this;
		}

		/**
		 * Setzt die userId Integer.
		 * @param userId
		 * @return the Builder object.
		 */
		public UserAccountCorrelationRecordBuilder withUserId(Integer userId) {
			this.userId = userId;
			return this;
		}

		/**
		 * Sets the timestamp Long.
		 * @param timestamp
		 * @return the Builder object.
		 */
		public UserAccountCorrelationRecordBuilder withTimestamp(Long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		public UserAccountCorrelationRecordBuilder withMiddleName(String middleName) {
			this.middleName = middleName;
			return this;
		}

		public UserAccountCorrelationRecord build() {
			// Throws only when both ids are non-null and differ. Example: withCorrelation(account
			// with id 3) followed by withAccountId(8) throws, while the reverse order passes, as
			// withCorrelation overwrites accountId with 3.
			if (correlation != null && correlation.getUserAccountId() != null &&
					 accountId != null && !correlation.getUserAccountId().equals(accountId)) {
				throw new IllegalArgumentException("Illegal user account correlation!");
			} else {
				return new UserAccountCorrelationRecord(this);
			}
		}

		/**
		 * Sets the statusCode Integer.
		 * @param integer
		 * @return the Builder object.
		 */
		public UserAccountCorrelationRecordBuilder withStatusCode(Integer integer) {
			// A null code gives a null status without calling fromValue. Any other code is mapped
			// and then passed through withStatus, so ILLEGAL still ends as null.
			withStatus(integer != null ? SensorStatus.fromValue(integer) : null);
			return this;
		}

		/**
		 * Sets the nickName String.
		 * @param nickName
		 * @return the Builder object.
		 */
		public UserAccountCorrelationRecordBuilder withNickName(String nickName) {
			this.nickName = nickName;
			return this;
		}

		/**
		 * Sets the accountId Integer.
		 * @param integer
		 * @return the Builder object.
		 */
		public UserAccountCorrelationRecordBuilder withAccountId(Integer integer) {
			this.accountId = integer;
			return this;
		}

		/**
		 * Sets the title String.
		 * @param title
		 * @return the Builder object.
		 */
		public UserAccountCorrelationRecordBuilder withTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Sets the lastName String.
		 * @param lastName
		 * @return the Builder object.
		 */
		public UserAccountCorrelationRecordBuilder withLastName(String lastName) {
			this.lastName = lastName;
			return this;
		}

		/**
		 * Sets the firstName String.
		 * @param firstName
		 * @return the Builder object.
		 */
		public UserAccountCorrelationRecordBuilder withFirstName(String firstName) {
			this.firstName = firstName;
			return this;
		}

		/**
		 * Fills every field except correlation from raw column values, routing them through the
		 * with-methods so that the status code is mapped by SensorStatus.fromValue and then
		 * normalised. getUserAccount returns null until withCorrelation or setUserAccount is
		 * called.
		 */
		protected UserAccountCorrelationRecordBuilder(String middleName, Long timestamp, Integer userId, String lastName,
				String firstName, String nickName, Integer accountId, String title, 
				Integer statusCode,  Boolean active) {
			withMiddleName(middleName);
			withTimestamp(timestamp);
			withUserId(userId);
			withLastName(lastName);
			withFirstName(firstName);
			withNickName(nickName);
			withAccountId(accountId);
			withTitle(title);
			withStatus(SensorStatus.fromValue(statusCode));
			withActive(active);
		}

	}
}
