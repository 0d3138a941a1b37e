/*
 * Serializes a network status report into a JSON object: account credentials, network properties
 * and category, an abort time, the device send time, a sequence number and an event ID.
 * NetworkMessageBuilder gathers the values, and build() wraps that builder itself, which the
 * message keeps. setTimestamp writes the send time into the builder, and toJson reads the
 * builder's current state. Apart from the account ID and security token, fields are written only
 * when non-null. toString returns the JSON text, or "unknown" if serialization throws.
 */
package de.weltalor.umd.event;

import de.weltalor.umd.telemetry.SignalStrengthWrapper;
import de.weltalor.umd.telemetry.TimedJsonEntry;
import de.weltalor.umd.util.NetworkCategory;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkMessage extends BaseMessage implements TimedJsonEntry {

  /**
   * Shared with the builder rather than copied, so toJson always reflects the builder's latest
   * values.
   */
  private final NetworkMessageBuilder builder;

  /**
   * @return the jsonObject
   * @throws JSONException Is thrown whenever a value when retrieving a value cannot be converted into a JSON value
   */
  @Override
  public JSONObject toJson() throws JSONException {
    final JSONObject jsonObject = new JSONObject();
    // A null account ID or token drops its key, since org.json's put removes the mapping for null.
    jsonObject.put("accountID", this.builder.accountId);
    jsonObject.put("securityToken", this.builder.securityToken);
    if (this.builder.networkProperties != null) {
      final String networkPropString = this.builder.networkProperties.toString();
      // Text longer than 200 characters is cut to substring(0, 199), so 300 characters become 199;
      // exactly 200 passes unchanged.
      if (networkPropString.length() > 200) {
        jsonObject.put("networkProperties", networkPropString.substring(0, 200 - 1));
      } else {
        jsonObject.put("networkProperties", networkPropString);
      }
    }
    if (this.builder.networkClass != null) {
      jsonObject.put("networkClass", this.builder.networkClass.toString());
    }
    if (this.builder.abortTimestamp != null) {
      jsonObject.put("abortTimestamp", this.builder.abortTimestamp);
    }
    if (this.builder.deviceSentTimestamp != null) {
      jsonObject.put("deviceSentTimestamp", this.builder.deviceSentTimestamp);
    }
    if (this.builder.sequenceNumber != null) {
      jsonObject.put("sequenceNumber", this.builder.sequenceNumber);
    }
    if (this.builder.eventId != null) {
      // The output key is spelled eventID, not eventId.
      jsonObject.put("eventID", this.builder.eventId);
    }
    return jsonObject;
  }

  /**
   * 
   * @param timestamp A timestamp to add to the JSON representation.
   */
  @Override
  public void setTimestamp(final long timestamp) {
    // Records the send time in the shared builder; calling it again overwrites the earlier value.
    this.builder.deviceSentTimestamp = timestamp;
  }

  private NetworkMessage(final NetworkMessageBuilder builder) {
    super();
    this.builder = builder;
  }
  
  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Kept when toJson throws, so toString itself never fails with a JSONException.
    String jsonText = "unknown";
    try {
      jsonText = this.toJson().toString();
    } catch (JSONException e) {
      // ignore here
    }
    return jsonText;
  }

  public static class NetworkMessageBuilder {
    private String accountId;
    private String securityToken;
    private SignalStrengthWrapper networkProperties;
    private NetworkCategory networkClass;
    private Long abortTimestamp;
    private Long deviceSentTimestamp;
    private Integer sequenceNumber;
    private Long eventId;
    /**
     * @param networkProperties the networkProperties to set
     */
    public NetworkMessageBuilder setNetworkProperties(final SignalStrengthWrapper networkProperties) {
      this.networkProperties = networkProperties;
      return this;
    }
    /**
     * @param networkClass the networkClass to set
     */
    public NetworkMessageBuilder setNetworkClass(final NetworkCategory networkClass) {
      this.networkClass = networkClass;
      return this;
    }
    /**
     * @param sequenceNumber the sequenceNumber to set
     */
    public NetworkMessageBuilder setSequenceNumber(final Integer sequenceNumber) {
      this.sequenceNumber = sequenceNumber;
      return this;
    }
     /**
     * @param eventId the eventId to set
     */
    public NetworkMessageBuilder setEventId(final Long eventId) {
      this.eventId = eventId;
      return this;
    }
    public NetworkMessageBuilder setAccountId(final String value) {
      // Null stays null; otherwise surrounding whitespace is removed before storing.
      this.accountId = value != null ? value.trim() : null;
      return this;
    }
    public NetworkMessage build() {
      // Every call creates a new message bound to this same builder instance.
      return new NetworkMessage(this);
    }
    /**
     * @param abortTimestamp the abortTimestamp to set
     */
    public NetworkMessageBuilder setAbortTimestamp(final Long abortTimestamp) {
      this.abortTimestamp = abortTimestamp;
      return this;
    }
    /**
     * @param securityToken the securityToken to set
     */
    public NetworkMessageBuilder setSecurityToken(final String securityToken) {
      // Stored as given, without the trimming that setAccountId applies.
      this.securityToken = securityToken;
      return this;
    }
    
  }

}
