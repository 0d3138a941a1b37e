/*
 * Keeps a user account's columns in a builder and answers the UserAccount getters from it. The
 * builder normalises sentinel inputs as they arrive: a -1 user id, account id or expiry time
 * becomes null, and the ILLEGAL member of the status, action and type enums becomes null, so no
 * getter returns those values. The record holds the builder it was created from, so its setters
 * write through to that builder and any later builder call shows in the record. isActive is
 * derived from the stored status rather than kept in a field of its own.
 */
package de.weltalor.umd.data.db.event;

import de.weltalor.umd.util.ObjectUtils;
import de.weltalor.umd.util.UserAccountAction;
import de.weltalor.umd.util.UserAccountStatus;
import de.weltalor.umd.util.UserAccountType;

/**
 * A user account record.
 * @see UserAccount
 */
public class UserAccountRecord implements UserAccount {

	/**
	 * Shared with the creating builder; every getter reads its fields on each call.
	 */
	private final UserAccountRecordBuilder builder;

	protected UserAccountRecord(UserAccountRecordBuilder builder) {
		this.builder = builder;
	}

	/** {@inheritDoc} */
	@Override
	public Integer getUserAccountId() {
		// withUserId turned -1 into null, so this is null or an id other than -1.
		return builder.userId;
	}

	/** {@inheritDoc} */
	@Override
	public Integer getUserAccountGroupId() {
		return builder.accountId;
	}

	/** {@inheritDoc} */
	@Override
	public UserAccountAction getAction() {
		return builder.action;
	}

	/** {@inheritDoc} */
	@Override
	public UserAccountType getType() {
		return builder.type;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		boolean same = true;
		// Any UserAccount implementation can match. Eleven getter values are compared pairwise
		// through ObjectUtils.equalsSafe, while getSensor and isActive are left out.
		if (o != null && o instanceof UserAccount) {
			UserAccount other = (UserAccount) o;
			same = same && ObjectUtils.equalsSafe(getUserAccountId(), other.getUserAccountId()) &&
					ObjectUtils.equalsSafe(getUserAccountGroupId(), other.getUserAccountGroupId()) &&
					ObjectUtils.equalsSafe(getLogin(), other.getLogin()) &&
					ObjectUtils.equalsSafe(getType(), other.getType()) &&
					ObjectUtils.equalsSafe(getEmail(), other.getEmail()) &&
					ObjectUtils.equalsSafe(getNote(), other.getNote()) &&
					ObjectUtils.equalsSafe(getTimestamp(), other.getTimestamp()) &&
					ObjectUtils.equalsSafe(getStatus(), other.getStatus()) &&
					ObjectUtils.equalsSafe(getName(), other.getName()) &&
					ObjectUtils.equalsSafe(getPassword(), other.getPassword()) &&
					ObjectUtils.equalsSafe(getAction(), other.getAction());
		} else {
			return false;
		}
		return same;
	}

	/** {@inheritDoc} */
	@Override
	public SensorEvent getSensor() {
		// Null until setSensor is called, since only setSensor reaches the builder's private
		// withCorrelation.
		return builder.correlation;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return builder.alias;
	}

	/** {@inheritDoc} */
	@Override
	public String getEmail() {
		return builder.domain;
	}

	/** {@inheritDoc} */
	@Override
	public String getLogin() {
		return builder.loginName;
	}

	/** {@inheritDoc} */
	@Override
	public String getPassword() {
		return builder.department;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isActive() {
		// LOCKED is tested as a bit mask, so any status whose value carries all of LOCKED's bits
		// counts as inactive. A null status, including one normalised from ILLEGAL, is inactive.
		return !(getStatus() == null || getStatus() == UserAccountStatus.NOT_VALID_YET || 
				getStatus() == UserAccountStatus.DEACTIVE || 
				(getStatus().getValue() & UserAccountStatus.LOCKED.getValue()) == UserAccountStatus.LOCKED.getValue());
	}

	/** {@inheritDoc} */
	@Override
	public Long getTimestamp() {
		// Null when the expiry time was given as -1 or never set.
		return builder.expiryTime;
	}

	/** {@inheritDoc} */
	@Override
	public UserAccountStatus getStatus() {
		return builder.status;
	}

	/** {@inheritDoc} */
	@Override
	public String getNote() {
		return builder.fullName;
	}

	/** {@inheritDoc} */
	@Override
	public void setPhoneNumber(String tel) {
		builder.withAlias(tel);
	}

	/** {@inheritDoc} */
	@Override
	public void setSensor(SensorEvent sensor) {
		// Reaches the builder's private withCorrelation; no id check links the sensor to this
		// account.
		builder.withCorrelation(sensor);
	}

	/** {@inheritDoc} */
	@Override
	public void setStatus(UserAccountStatus userStatus) {
		// Goes through withStatus, so the sentinel ILLEGAL is kept out of the stored status.
		builder.withStatus(userStatus);
	}

	/** {@inheritDoc} */
	@Override
	public void setPassword(String password) {
		builder.withDomain(password);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Fields are merged with bitwise OR, so bits only accumulate. Example: userId 5 starts at
		// 13 | (31 ^ 7 ^ 5) = 13 | 29 = 29, since ^ binds tighter than |, and a null userId starts
		// at 13.
		int hash = builder.userId != null ? 13 | 31 ^ 7 ^ builder.userId.hashCode() : 13;
		if (builder.accountId != null) {
			hash |= 89 ^ builder.accountId.hashCode();
		}
		if (builder.alias != null) {
			hash |= 73 ^ builder.alias.hashCode();
		}
		if (builder.loginName != null) {
			// An int shift distance is taken modulo 32, so >>> 32 leaves the login's hash
			// unchanged.
			hash |= builder.loginName.hashCode() >>> 32;
		}
		if (builder.type != null) {
			hash |= 3 ^ builder.type.hashCode();
		}
		if (builder.domain != null) {
			hash |= 17 + builder.domain.hashCode();
		}
		if (builder.fullName != null) {
			hash |= (13 ^ builder.fullName.hashCode()) ^ 17;
		}
		if (builder.alias != null) {
			hash |= 3 ^ builder.alias.hashCode();
		}
		if (builder.department != null) {
			hash |= 3 ^ builder.department.hashCode();
		}
		if (builder.expiryTime != null) {
			hash |= 73 ^ builder.expiryTime.hashCode();
		}
		if (builder.status != null) {
			hash |= 73 ^ builder.status.hashCode();
		}
		if (builder.action != null) {
			hash |= (73 ^ builder.action.hashCode()) ^ 31 ^ 13;
		}
		if (builder.flags != null) {
			hash |= 67 ^ builder.flags.hashCode();
		}
		return hash;
	}

	/**
	 * Mutable. Its fields are written only through its with-methods, which the record's setters
	 * also call.
	 */
	public static class UserAccountRecordBuilder {
		private Integer userId;
		private Integer accountId;
		private String loginName;
		private UserAccountType type;
		private String domain;
		private String fullName;
		private String alias;
		private String department;
		private Long expiryTime;
		private UserAccountStatus status;
		private UserAccountAction action;
		private SensorEvent correlation;
		private Integer flags;

		public UserAccountRecordBuilder() {
		}

		/**
		 * @param sensorEvent
		 * @return the Builder object.
		 */
		private UserAccountRecordBuilder withCorrelation(SensorEvent sensorEvent) {
			this.correlation = sensorEvent;
			return this;
		}

		/**
		 * Setzt die userAction.
		 * @param userAction
		 * @return the Builder object.
		 */
		public UserAccountRecordBuilder withAction(UserAccountAction userAction) {
			// ILLEGAL and null both end as null, so getAction never returns ILLEGAL.
			this.action = userAction == null || userAction == UserAccountAction.ILLEGAL ? null : userAction;
			return this;
		}
	
		/**
		 * Setzt die userStatus.
		 * @param userStatus
		 * @return the Builder object.
		 */
		public UserAccountRecordBuilder withStatus(UserAccountStatus userStatus) {
			// Every status write, including setStatus and the column constructor, lands here, so
			// getStatus never returns ILLEGAL.
			this.status = userStatus == null || userStatus == UserAccountStatus.ILLEGAL ? null : userStatus;
			return this;
		}
	
		/**
		 * Setzt die userType.
		 * @param userType
		 * @return the Builder object.
		 */
		public UserAccountRecordBuilder withType(UserAccountType userType) {
			// Same rule for the type: ILLEGAL is stored as null.
			this.type =  userType == null || userType == UserAccountType.ILLEGAL ? null : userType;
			return this;
		}
	
		/**
		 * Setzt die accountId Integer.
		 * @param integer
		 * @return the Builder object.
		 */
		public UserAccountRecordBuilder withAccountId(Integer integer) {
			// Example: withAccountId(-1) makes getUserAccountGroupId return null, while
			// withAccountId(12) keeps 12.
			this.accountId = integer == null || integer.equals(Integer.valueOf(-1))  ? null : integer;
			return this;
		}
	
		/**
		 * Setzt die expiryTime.
		 * @param expiryTime
		 * @return the Builder object.
		 */
		public UserAccountRecordBuilder withExpiryTime(Long expiryTime) {
			// A -1 expiry time is stored as null, so getTimestamp returns null for it.
			this.expiryTime =  expiryTime == null || -1 == expiryTime.intValue() ? null : expiryTime;
			return this;
		}
	
		/**
		 * Setzt die department String.
		 * @param department
		 * @return the Builder object.
		 */
		public UserAccountRecordBuilder withDepartment(String department) {
			this.department = department;
			return this;
		}
	
		/**
		 * Setzt die userId Integer.
		 * @param integer
		 * @return the Builder object.
		 */
		public UserAccountRecordBuilder withUserId(Integer integer) {
			// Same sentinel rule as withAccountId: -1 becomes null.
			this.userId = integer == null || integer.equals(Integer.valueOf(-1))  ? null : integer;
			return this;
		}
	
		/**
		 * Setzt die fullName String.
		 * @param fullName
		 * @return the Builder object.
		 */
		public UserAccountRecordBuilder withFullName(String fullName) {
			this.fullName = fullName;
			return this;
		}
	
		public UserAccountRecordBuilder withDomain(String domain) {
			this.domain = domain;
			return this;
		}
	
		/**
		 * Setzt die alias.
		 * @param alias
		 * @return the Builder object.
		 */
		public UserAccountRecordBuilder withAlias(String alias) {
			this.alias = alias;
			return this;
		}
	
		public UserAccountRecordBuilder withLoginName(String loginName) {
			this.loginName = loginName == null || loginName.equals(Integer.valueOf(-1)) ? null : loginName;
			return this;
		}
	
		/**
		 * Fills the record from raw column values through the with-methods, so the -1 and ILLEGAL
		 * normalisation applies. The action, status and type codes are first mapped by their
		 * enums' fromValue. No sensor is attached here.
		 */
		protected UserAccountRecordBuilder(String fullName, Long expiryTime, String domain, Integer accountId,
				Integer actionCode, String loginName, Integer statusCode,
				Integer userId, Integer typeCode, String alias, String department) {
			withFullName(fullName);
			withExpiryTime(expiryTime);
			withDomain(domain);
			withAccountId(accountId);
			withAction(UserAccountAction.fromValue(actionCode));
			withLoginName(loginName);
			withStatus(UserAccountStatus.fromValue(statusCode));
			withUserId(userId);
			withType(UserAccountType.fromValue(typeCode));
			withAlias(alias);
			withDepartment(department);
		}
	
	}
}
