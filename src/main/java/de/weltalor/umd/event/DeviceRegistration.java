package de.weltalor.umd.event;

import de.weltalor.umd.telemetry.TimedJsonEntry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VO to register the device on the server side including security token.
 * 
 */
public class DeviceRegistration
implements TimedJsonEntry {

  /**
   * The builder is kept, not copied. toJson reads its fields at call time, so later builder
   * changes show up.
   */
  private final DeviceRegistrationBuilder builder;

  /**
   * @return the jsonObject
   * @throws JSONException Is thrown whenever a value when retrieving a value cannot be converted into a JSON value
   */
  @Override
  public JSONObject toJson() throws JSONException {
    final JSONObject jsonObject = new JSONObject();
    // A null value removes the key in org.json, so unset fields are left out of the JSON.
    jsonObject.put("accountID", this.builder.accountId);
    jsonObject.put("securityToken", this.builder.securityToken);
    jsonObject.put("appDeviceID", this.builder.appDeviceId);
    jsonObject.put("lastTimestamp", this.builder.lastTimestamp);
    return jsonObject;
  }

  private DeviceRegistration(final DeviceRegistrationBuilder builder) {
    super();
    this.builder = builder;
  }

  /**
   * The registration carries its own lastTimestamp, so the send time is not recorded.
   */
  @Override
  public void setTimestamp(long currentTimestamp) {
    // nothing to do here
  }
  
  public static final class DeviceRegistrationBuilder {
    private String accountId;
    private String securityToken;
    private String appDeviceId;
    private Long lastTimestamp;

    public DeviceRegistrationBuilder setAppDeviceId(final String value) {
      this.appDeviceId = value != null ? value.trim() : null;
      return this;
    }

    /**
     * @param timestamp The last timestamp to set.
     */
    public DeviceRegistrationBuilder withLastTimestamp(final long timestamp) {
      this.setLastTimestamp(timestamp);
      return this;
    }

    /**
     * @param lastTimestamp the lastTimestamp to set
     */
    public DeviceRegistrationBuilder setLastTimestamp(final Long lastTimestamp) {
      this.lastTimestamp = lastTimestamp;
      return this;
    }

    public DeviceRegistrationBuilder setSecurityToken(final String value) {
      this.securityToken = value != null ? value.trim() : null;
      return this;
    }
    
    /**
     * @param accountId the accountId to set
     */
    public DeviceRegistrationBuilder setAccountId(final String accountId) {
      // Stored as given; unlike the other string fields it is not trimmed.
      this.accountId = accountId;
      return this;
    }

    public DeviceRegistration build() {
      return new DeviceRegistration(this);
    }

  }

 
}
