/*
 * Builds the JSON payload that reports a client's account, device, OS and app versions and a
 * possibly new push reference. Values are gathered in the nested builder, whose setters return the
 * builder for chaining. build() wraps that same builder instance, so the message reads its fields
 * live, and later setter calls on the builder still change the output. toJson writes the six
 * string fields and adds the sensor list only when it holds entries. setTimestamp does nothing, so
 * no send time is ever recorded.
 */
package de.weltalor.umd.event;

import de.weltalor.umd.telemetry.SampleList;
import de.weltalor.umd.telemetry.TimedJsonEntry;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the client version and an optionally new push registration id.
 * 
 */
public class ClientInfoMessage
implements TimedJsonEntry {

  /**
   * Holds the builder itself rather than a copy, so toJson and getNewPushReference read whatever
   * it contains at call time.
   */
  private final ClientInfoMessageBuilder builder;

  /**
   * @return the jsonObject
   * @throws JSONException Is thrown whenever a value when retrieving a value cannot be converted into a JSON value
   */
  @Override
  public JSONObject toJson() throws JSONException {
    final JSONObject jsonObject = new JSONObject();
    // org.json's put removes the key when the value is null, so any unset string field is simply
    // absent from the output.
    jsonObject.put("accountID", this.builder.accountId);
    jsonObject.put("securityToken", this.builder.securityToken);
    jsonObject.put("appDeviceID", this.builder.appDeviceId);
    jsonObject.put("newPushReference", this.builder.newPushReference);
    jsonObject.put("osVersion", this.builder.osVersion);
    jsonObject.put("appVersion", this.builder.appVersion);
    // An empty list leaves the key out entirely instead of writing an empty array.
    if (this.builder.sensorInformation != null && this.builder.sensorInformation.size() > 0) {
      jsonObject.put("sensorInformationList", this.builder.sensorInformation.toJson());
    }
    return jsonObject;
  }

  /**
   * @return the newPushReference
   */
  public String getNewPushReference() {
    return this.builder.newPushReference;
  }

  /**
   * Reachable only through ClientInfoMessageBuilder.build().
   */
  private ClientInfoMessage(final ClientInfoMessageBuilder builder) {
    super();
    this.builder = builder;
  }

  /**
   * @see de.weltalor.umd.telemetry.TimedJsonEntry#setTimestamp(long)
   */
  @Override
  public void setTimestamp(long timestamp) {
    // not used here
  }

  public static final class ClientInfoMessageBuilder {

    private String accountId;
    private String securityToken;
    private String newPushReference;
    private String appDeviceId;
    private String osVersion;
    private String appVersion;
    /**
     * Created once and final, so each addSensorInformation call appends to the same list instead
     * of replacing it.
     */
    private final SampleList sensorInformation = new SampleList();

    /**
     * @param accountId the accountId to set
     */
    public ClientInfoMessageBuilder setAccountId(final String accountId) {
      this.accountId = accountId;
      return this;
    }

    public ClientInfoMessageBuilder setAppDeviceId(final String value) {
      // Null passes through unchanged; otherwise surrounding whitespace is stripped, e.g. "  abc "
      // becomes "abc". accountId and newPushReference are stored untrimmed.
      this.appDeviceId = value != null ? value.trim() : null;
      return this;
    }

    public ClientInfoMessageBuilder setAppVersion(final String value) {
      this.appVersion = value != null ? value.trim() : null;
      return this;
    }

    /**
     * @param newPushReference the newPushReference to set
     */
    public ClientInfoMessageBuilder setNewPushReference(final String newPushReference) {
      this.newPushReference = newPushReference;
      return this;
    }

    public ClientInfoMessageBuilder setOsVersion(final String value) {
      this.osVersion = value != null ? value.trim() : null;
      return this;
    }

    public ClientInfoMessageBuilder setSecurityToken(final String value) {
      this.securityToken = value != null ? value.trim() : null;
      return this;
    }

    /**
     * Takes a raw List and hands it unchecked to SampleList.addAll. Null or empty input leaves the
     * list as it was, and repeated calls accumulate.
     */
    @SuppressWarnings("unchecked")
    public ClientInfoMessageBuilder addSensorInformation(final List objects) {
      if (objects != null && objects.size() > 0) {
        this.sensorInformation.addAll(objects);
      }
      return this;
    }
    
    /**
     * Each call returns a new message sharing this builder, so every message built from it
     * reflects later changes.
     */
    public ClientInfoMessage build() {
      return new ClientInfoMessage(this);
    }
  }

}
