/*
 * Holds sensor identification read from a JSON object and writes it back out under the same four
 * keys. SensorInfoBuilder trims each value and is itself the storage: build hands the builder to
 * the constructor, which keeps the reference. Later setter calls on that builder therefore also
 * change every SensorInfo it built. The getters, equals, hashCode and toJson all read the fields
 * through that shared builder.
 */
package de.weltalor.umd.telemetry;

import de.weltalor.umd.util.ObjectUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorInfo implements TimedJsonEntry {

	public static final class SensorInfoBuilder {

		private String accountId;
		private String embeddedId;
		private String firmwareVersion;
		private String hardwareVersion;

		public SensorInfoBuilder() throws JSONException {
			this(null);
		}

		/**
		 * A missing key leaves its field null, and a null argument leaves all four fields null,
		 * which is what the no-argument constructor relies on.
		 */
		public SensorInfoBuilder(JSONObject sensorInfo1JsonV10) throws JSONException {
			super();

			if  (sensorInfo1JsonV10 != null) {
				setAccountId(
	          sensorInfo1JsonV10.has("accountID") ? sensorInfo1JsonV10.
		          getString("accountID")
		        : null);
				setHardwareVersion(
	          sensorInfo1JsonV10.has("sensorHardwareVersion") ? sensorInfo1JsonV10.
		          getString("sensorHardwareVersion")
		        : null);
				setFirmwareVersion(
	          sensorInfo1JsonV10.has("sensorFirmwareVersion") ? sensorInfo1JsonV10.
		          getString("sensorFirmwareVersion")
		        : null);
				setEmbeddedId(
	          sensorInfo1JsonV10.has("sensorEmbeddedID") ?
		          sensorInfo1JsonV10.getString("sensorEmbeddedID")
		        : null);
			}
		}

		public SensorInfoBuilder setAccountId(String newAccountId) {
			// Trimming means "  A17 " is stored as "A17", while null stays null; the other three
			// setters follow the same rule.
			this.accountId = newAccountId != null ? newAccountId.trim() : null;
			return this;
		}

		public SensorInfoBuilder setHardwareVersion(String newHardwareVersion) {
			this.hardwareVersion = newHardwareVersion != null ?
				newHardwareVersion.trim() : null;
			return this;
		}

		public SensorInfoBuilder setFirmwareVersion(String newFirmwareVersion) {
			this.firmwareVersion = newFirmwareVersion != null ?
				newFirmwareVersion.trim() : null;
			return this;
		}

		public SensorInfoBuilder setEmbeddedId(String newEmbeddedId) {
			this.embeddedId = newEmbeddedId != null ? newEmbeddedId.trim() : null;
			return this;
		}

		public SensorInfo build() {
			return new SensorInfo(this);
		}
	}

	/**
	 * org.json's put removes the key when the value is null, so unset fields are left out of the
	 * output rather than written as JSON null. This mirrors how missing keys are read in.
	 */
	@Override
	public JSONObject toJson() throws JSONException {

		JSONObject toJsonObject =
			new JSONObject();

		toJsonObject.
			put("accountID",
				this.builder.accountId);
		toJsonObject.
			put("sensorHardwareVersion",
				this.builder.hardwareVersion);
		toJsonObject.
			put("sensorFirmwareVersion",
				this.builder.firmwareVersion);
		toJsonObject.
			put("sensorEmbeddedID",
					this.builder.embeddedId);

		return toJsonObject;
	}

	/*
	 * ------------------------------------------------------------------------
	 *
	 *           O b j e c t  /  G e t t e r / S e t t e r  M e t h o d e n
	 *
	 * ------------------------------------------------------------------------
	 */

	/**
	 * Konstruktor fuer den Builder
	 *
	 * @param builder builder fuer die SensorInfo
	 */
	private SensorInfo
	  (SensorInfoBuilder builder) {
		this.builder = builder;
	}

	/**
	 * @return Account-ID
	 */
	public String getAccountId() {
		return this.builder.accountId;
	}

	/**
	 * @return Embedded-ID des Sensors
	 */
	public String getEmbeddedId() {
		return this.builder.embeddedId;
	}

	/**
	 * @return Firmware-Version des Sensors
	 */
	public String getFirmwareVersion() {
		return this.builder.firmwareVersion;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;

		if ( (obj != null) &&
				 (obj instanceof SensorInfo) ) {
			SensorInfo other = (SensorInfo) obj;

			// Compares all four fields pairwise through ObjectUtils.equalsSafe; null or any other
			// type gives false.
			isEqual =
				ObjectUtils.equalsSafe(
					this.builder.accountId, other.getAccountId()     ) &&
				ObjectUtils.equalsSafe(
					this.builder.hardwareVersion, other.getHardwareVersion()     ) &&
				ObjectUtils.equalsSafe(
					this.builder.firmwareVersion, other.getFirmwareVersion()     ) &&
				ObjectUtils.equalsSafe(
					this.builder.embeddedId, other.getEmbeddedId() );
		}

		return isEqual;
	}

	/**
	 * @return the hardwareVersion
	 */
	public String getHardwareVersion() {
		return this.builder.hardwareVersion;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Starts at 13 and ORs in a term for each non-null field, so an instance whose fields are
		// all null hashes to 13.
		int result = 13;

		if (this.builder.accountId != null) {
			result = 13 | (this.builder.accountId.hashCode() ^ 89 ^ 19);
		}

		if (this.builder.hardwareVersion != null) {
			result |= this.builder.hardwareVersion.hashCode() ^ 31 ^ 7;
		}

		if (this.builder.firmwareVersion != null) {
			result |= this.builder.firmwareVersion.hashCode() >>> 32;
		}

		if (this.builder.embeddedId != null) {
			result |= this.builder.embeddedId.hashCode() ^ 31 ^ 7;
		}

		return result;
	}

  /*
   * Ohne Wirkung.
   *
   * @see TimedJsonEntry#setTimestamp(long)
   */
  @Override
  public void setTimestamp(long newTimestamp) {
  }

	/**
	 * The only state of a SensorInfo, shared with the builder that created it.
	 */
	private SensorInfoBuilder builder;
}
