package de.weltalor.umd.data.db.event;

/**
 * A pair of correlated ids, created through its builder.
 */
public class IdPairCorrelation implements CorrelationIds {
	/**
	 * The builder is held by reference, so builder calls made after build() still show through the
	 * getters.
	 */
	private final IdPairCorrelationBuilder builder;

	protected IdPairCorrelation(IdPairCorrelationBuilder builder) {
		this.builder = builder;
	}

	/** {@inheritDoc} */
	@Override
	public Integer getEmergencyEventId() {
		return builder.secondId;
	}

	/** {@inheritDoc} */
	@Override
	public Integer getUserAccountId() {
		return builder.firstId;
	}

	/** The second id holds the sensor's Sid. */
	@Override
	public Integer getSensorSid() {
		return builder.secondId;
	}

	/** The first id holds the account's Sid. */
	@Override
	public Integer getAccountSid() {
		return builder.firstId;
	}

	public static class IdPairCorrelationBuilder {
		private Integer firstId;
		private Integer secondId;

		/**
		 * Sets the second ID Integer.
		 * @param integer
		 * @return the Builder object.
		 */
		public IdPairCorrelationBuilder withSecondId(Integer integer) {
			// The value is stored as given; unlike the first id, -1 is kept.
			this.secondId = integer;
			return this;
		}

		/**
		 * Builds the correlation.
		 * @return the new correlation.
		 */
		public IdPairCorrelation build() {
			return new IdPairCorrelation(this);
		}

		/**
		 * Sets the first ID Integer; -1 is stored as null.
		 * @param integer
		 * @return the Builder object.
		 */
		public IdPairCorrelationBuilder withFirstId(Integer integer) {
			this.firstId = integer == null || integer.equals(Integer.valueOf(-1)) ? null : integer;
			return this;
		}

	};

}
