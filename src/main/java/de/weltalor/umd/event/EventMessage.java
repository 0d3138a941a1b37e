/*
 * Serializes an event report into a JSON object: account credentials, network details, how the
 * event was triggered, its type, timestamps, positions, a crash index and a country code.
 * EventMessageBuilder collects the values, and build() fills in a default event type before
 * wrapping the builder itself. The message keeps a reference to that builder, so setTimestamp
 * writes the send time back into it and toJson reads its state at call time. Optional fields are
 * written only when non-null, and the network text is cut when longer than 200 characters.
 * toString falls back to "unknown" if serialization fails.
 */
package de.weltalor.umd.event;

import de.weltalor.umd.telemetry.LocationSample;
import de.weltalor.umd.telemetry.SampleList;
import de.weltalor.umd.telemetry.SignalStrengthWrapper;
import de.weltalor.umd.telemetry.TimedJsonEntry;
import de.weltalor.umd.util.EventActivation;
import de.weltalor.umd.layer.model.database.emergency.EventType;
import de.weltalor.umd.util.NetworkCategory;
import de.weltalor.umd.vo.DeviceState;
import de.weltalor.umd.vo.LocationWrapperVO;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class EventMessage extends BaseMessage implements TimedJsonEntry {

  /**
   * Shared with the builder, so values set on the builder after build() still appear in toJson.
   */
  private final EventMessageBuilder builder;

  /**
   * @return the jsonObject
   * @throws JSONException Is thrown whenever a value when retrieving a value cannot be converted into a JSON value
   */
  @Override
  public JSONObject toJson() throws JSONException {
    final JSONObject jsonObject = new JSONObject();
    jsonObject.put("accountID", this.builder.accountId);
    jsonObject.put("securityToken", this.builder.securityToken);
    if (this.builder.networkProperties != null) {
      final String networkPropString = this.builder.networkProperties.toString();
      // Strings over 200 characters are cut to substring(0, 199). A 250-character string yields
      // 199 characters, while one of exactly 200 is written unchanged.
      if (networkPropString.length() > 200) {
        jsonObject.put("networkProperties", networkPropString.substring(0, 200 - 1));
      } else {
        jsonObject.put("networkProperties", networkPropString);
      }
    }
    if (this.builder.networkClass != null) {
      jsonObject.put("networkClass", this.builder.networkClass.toString());
    }
    if (this.builder.activation != null) {
      // The activation is reduced to a boolean: true only for AUTOMATIC and false for any other
      // value. With no activation the key is omitted.
      jsonObject.put("automaticInvocation", this.builder.activation == EventActivation.AUTOMATIC);
    }
    if (this.builder.eventType != null) {
      jsonObject.put("eventType", this.builder.eventType.toString());
    } else {
      // Reached when the type was cleared on the builder after build(), e.g. by
      // setEventType(null). The default is written into the shared builder, so later calls see the
      // same type.
      this.builder.applyDefaultEventType();
      if (this.builder.eventType != null) {
        jsonObject.put("eventType", this.builder.eventType.toString());
      }
    }
    if (this.builder.timeOfEventTimestamp != null) {
      jsonObject.put("timeOfEventTimestamp", this.builder.timeOfEventTimestamp);
    }
    if (this.builder.deviceSentTimestamp != null) {
      jsonObject.put("deviceSentTimestamp", this.builder.deviceSentTimestamp);
    }
    if (this.builder.positionList != null) {
      // Written as the nested JSON form of the sample list rather than as text.
      jsonObject.put("positionList", builder.positionList.toJson());
    }
    if (this.builder.sensorData != null) {
      // Only the crash index of the device state is sent, under the key sensorData.
      jsonObject.put("sensorData", builder.sensorData.getCrashIndex());
    }
    if (this.builder.sequenceNumber != null) {
      jsonObject.put("sequenceNumber", this.builder.sequenceNumber);
    }
    if (this.builder.countryCode != null) {
      jsonObject.put("countryCode", this.builder.countryCode);
    }
    return jsonObject;
  }

  /**
   * @return The country code.
   */
  public Byte getCountryCode() {
    // May be null when setCountryCode was never called.
    return this.builder.countryCode;
  }

  /**
   * 
   * @param timestamp A timestamp to add to the JSON representation.
   */
  @Override
  public void setTimestamp(final long timestamp) {
    // Stores the send time in the shared builder, so the next toJson includes deviceSentTimestamp;
    // a second call overwrites it.
    this.builder.deviceSentTimestamp = timestamp;
  }

  private EventMessage(final EventMessageBuilder builder) {
    super();
    this.builder = builder;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Returned unchanged if toJson throws, so logging a message never propagates a JSONException.
    String jsonText = "unknown";
    try {
      jsonText = this.toJson().toString();
    } catch (JSONException e) {
      // ignore here
    }
    return jsonText;
  }

  public static class EventMessageBuilder {
    private String accountId;
    private String securityToken;
    private SignalStrengthWrapper networkProperties;
    private EventActivation activation;
    private EventType eventType;
    private Long timeOfEventTimestamp;
    private Long deviceSentTimestamp;
    private SampleList positionList;
    private DeviceState sensorData;
    private Integer sequenceNumber;
    private NetworkCategory networkClass;
    private Byte countryCode;

    /**
     * Stamps the event time with the construction moment in epoch milliseconds, so the event time
     * is always set unless a subclass or a same-package caller clears it.
     */
    public EventMessageBuilder() {
      super();
      this.setTimeOfEventTimestamp(System.currentTimeMillis());
    }
    public EventMessageBuilder setCountryCode(final int countryCode) {
      // The int is narrowed to a byte, keeping only its low 8 bits: 44 stays 44, 300 becomes 44,
      // and 200 becomes -56.
      this.countryCode = (byte) countryCode;
      return this;
    }
    /**
     * @param networkProperties the networkProperties to set
     */
    public EventMessageBuilder setNetworkProperties(final SignalStrengthWrapper networkProperties) {
      this.networkProperties = networkProperties;
      return this;
    }
    /**
     * @param activation the activation to set
     */
    public EventMessageBuilder setActivation(final EventActivation activation) {
      this.activation = activation;
      return this;
    }
    /**
     * @param eventType the eventType to set
     */
    public EventMessageBuilder setEventType(final EventType eventType) {
      this.eventType = eventType;
      return this;
    }
    /**
     * @param sensorData the sensorData to set
     */
    public EventMessageBuilder setSensorData(final DeviceState sensorData) {
      this.sensorData = sensorData;
      return this;
    }
    /**
     * @param sequenceNumber the sequenceNumber to set
     */
    public EventMessageBuilder setSequenceNumber(final Integer sequenceNumber) {
      this.sequenceNumber = sequenceNumber;
      return this;
    }
    /**
     * If no timestamp is provided the current time is used.
     * @param timeOfEventTimestamp the timeOfEventTimestamp to set
     */
    protected EventMessageBuilder setTimeOfEventTimestamp(final Long timeOfEventTimestamp) {
      this.timeOfEventTimestamp = timeOfEventTimestamp;
      return this;
    }
    public EventMessageBuilder setAccountId(final String value) {
      this.accountId = value != null ? value.trim() : null;
      return this;
    }
    /**
     * @param positions the positionList to set
     */
    protected EventMessageBuilder setPositionList(final LocationSample... positions) {
      // Wraps the varargs in a SampleList. An explicit null clears the list, so toJson then omits
      // positionList.
      this.positionList = positions != null ? new SampleList(Arrays.asList(positions)) : null;
      return this;
    }
    public EventMessageBuilder setPositionsFromLocations(final LocationWrapperVO[] locations, final short frequency) {
      // Converts the location objects to samples through LocationSample.fromVos using the given
      // frequency, then stores them as the position list.
      this.setPositionList(LocationSample.fromVos(locations, frequency));
      return this;
    }
    public EventMessage build() {
      // Runs before wrapping, so a built message normally carries an event type even if none was
      // set.
      this.applyDefaultEventType();
      return new EventMessage(this);
    }
    /**
     * Applies the default event type if none is given.
     */
    private final void applyDefaultEventType() {
      // Fills in only an unset type. AUTOMATIC activation maps to CRASH, while any other
      // activation, or none at all, maps to BREAKDOWN.
      if (this.eventType == null) {
        if (this.activation != null) {
          this.eventType = this.activation == EventActivation.AUTOMATIC ? EventType.CRASH : EventType.BREAKDOWN;
        } else {
          this.eventType = EventType.BREAKDOWN;
        }
      }
    }
    /**
     * @param securityToken the securityToken to set
     */
    public EventMessageBuilder setSecurityToken(final String securityToken) {
      // Unlike setAccountId, this stores the value untrimmed.
      this.securityToken = securityToken;
      return this;
    }
    
  }

}
