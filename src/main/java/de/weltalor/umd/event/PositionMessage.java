/*
 * Serializes a single position update into a JSON object: one LocationSample, account credentials,
 * network data, the event time, the device send time, a sequence number and an event ID. The
 * builder's constructor stamps the event time, and build() wraps that builder instance, which the
 * message keeps. setTimestamp writes the send time into the builder, and toJson reads the
 * builder's state at call time, so changes made after build() still appear. Fields other than the
 * account ID and token are emitted only when non-null. The network text is shortened when it
 * exceeds 200 characters, and getPosition exposes the stored sample.
 */
package de.weltalor.umd.event;

import de.weltalor.umd.telemetry.LocationSample;
import de.weltalor.umd.telemetry.SignalStrengthWrapper;
import de.weltalor.umd.telemetry.TimedJsonEntry;
import de.weltalor.umd.util.NetworkCategory;

import org.json.JSONException;
import org.json.JSONObject;

public class PositionMessage
extends BaseMessage
implements TimedJsonEntry {

  /**
   * Held by reference, so getPosition, setTimestamp and toJson all work on the builder's live
   * fields.
   */
  private final PositionMessageBuilder builder;

  /**
   * @return the jsonObject
   * @throws JSONException Is thrown whenever a value when retrieving a value cannot be converted into a JSON value
   */
  @Override
  public JSONObject toJson()
  throws JSONException {
    final JSONObject jsonObject = new JSONObject();
    // org.json's put drops the key when given null, so unset credentials are simply absent.
    jsonObject.put("accountID", this.builder.accountId);
    jsonObject.put("securityToken", this.builder.securityToken);
    if (this.builder.networkProperties != null) {
      final String networkPropString = this.builder.networkProperties.toString();
      if (networkPropString.length() > 200) {
        // Over 200 characters the text is cut to substring(0, 199): 220 characters become 199,
        // while 200 stay intact.
        jsonObject.put("networkProperties", networkPropString.substring(0, 200 - 1));
      } else {
        jsonObject.put("networkProperties", networkPropString);
      }
    }
    if (this.builder.networkClass != null) {
      jsonObject.put("networkClass", this.builder.networkClass.toString());
    }
    if (this.builder.timeOfEventTimestamp != null) {
      jsonObject.put("timeOfEventTimestamp", this.builder.timeOfEventTimestamp);
    }
    if (this.builder.deviceSentTimestamp != null) {
      jsonObject.put("deviceSentTimestamp", this.builder.deviceSentTimestamp);
    }
    if (this.builder.position != null) {
      // Nested as the sample's own JSON object rather than flattened into this one.
      jsonObject.put("position", this.builder.position.toJson());
    }
    if (this.builder.sequenceNumber != null) {
      jsonObject.put("sequenceNumber", this.builder.sequenceNumber);
    }
    if (this.builder.eventId != null) {
      jsonObject.put("eventID", this.builder.eventId);
    }
    return jsonObject;
  }

  /**
   * @return The position of this message.
   */
  public LocationSample getPosition() {
    // Returns the same sample held by the builder, or null if none was set.
    return this.builder.position;
  }

  /**
   * @param timestamp
   * @see de.weltalor.umd.telemetry.TimedJsonEntry#setTimestamp(long)
   */
  @Override
  public void setTimestamp(final long timestamp) {
    // Writes the send time into the shared builder so the next toJson includes it; repeated calls
    // replace it.
    this.builder.deviceSentTimestamp = timestamp;
  }

  private PositionMessage(final PositionMessageBuilder builder) {
    super();
    this.builder = builder;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Stays "unknown" when toJson throws, so toString never propagates the exception.
    String jsonText = "unknown";
    try {
      jsonText = this.toJson().toString();
    } catch (JSONException e) {
      // ignore here
    }
    return jsonText;
  }

  public static class PositionMessageBuilder {
    private String accountId;
    private String securityToken;
    private SignalStrengthWrapper networkProperties;
    private Long timeOfEventTimestamp;
    private Long deviceSentTimestamp;
    private LocationSample position;
    private Integer sequenceNumber;
    private NetworkCategory networkClass;
    private Long eventId;

    public PositionMessageBuilder() {
      super();
      // Defaults the event time to construction time in epoch milliseconds.
      this.setTimeOfEventTimestamp(System.currentTimeMillis());
    }

    /**
     * @param networkProperties the networkProperties to set
     */
    public PositionMessageBuilder setNetworkProperties(final SignalStrengthWrapper networkProperties) {
      this.networkProperties = networkProperties;
      return this;
    }
    /**
     * @param position the position to set
     */
    public PositionMessageBuilder setPosition(final LocationSample position) {
      this.position = position;
      return this;
    }
    
    /**
     * @param networkClass the networkClass to set
     */
    public PositionMessageBuilder setNetworkClass(final NetworkCategory networkClass) {
      this.networkClass = networkClass;
      return this;
    }
    /**
     * @param sequenceNumber the sequenceNumber to set
     */
    public PositionMessageBuilder setSequenceNumber(final Integer sequenceNumber) {
      this.sequenceNumber = sequenceNumber;
      return this;
    }
    
    /**
     * @param eventId the eventId to set
     */
    public PositionMessageBuilder setEventId(final Long eventId) {
      this.eventId = eventId;
      return this;
    }
    
    public PositionMessageBuilder setAccountId(final String value) {
      // Null passes through; otherwise leading and trailing whitespace is removed.
      this.accountId = value != null ? value.trim() : null;
      return this;
    }
    
    public PositionMessage build() {
      // Each call yields a new message bound to this same builder, so the messages share state.
      return new PositionMessage(this);
    }
    
    /**
     * If no timestamp is provided the current time is used.
     * @param timeOfEventTimestamp the timeOfEventTimestamp to set
     */
    protected PositionMessageBuilder setTimeOfEventTimestamp(final Long timeOfEventTimestamp) {
      // Passing null clears the time, so toJson omits timeOfEventTimestamp; the current-time
      // default comes only from the constructor.
      this.timeOfEventTimestamp = timeOfEventTimestamp;
      return this;
    }
    
    /**
     * @param securityToken the securityToken to set
     */
    public PositionMessageBuilder setSecurityToken(final String securityToken) {
      // Stored untrimmed, unlike the account ID.
      this.securityToken = securityToken;
      return this;
    }
    
    
  }

}
