/*
 * Models the response to a routing emergency request, carrying a status code plus an optional
 * executed timestamp and event id. The nested Builder fills these from JSON or setters and becomes
 * the payload of the response it builds, and the getters cast the payload back to Builder. toJson
 * writes both fields next to the status, while equals requires both to match and hashCode mixes
 * both on top of the base code handling.
 */
package de.weltalor.umd.c.response;

import de.weltalor.umd.domain.response.code.ResponseCode;
import de.weltalor.umd.domain.response.code.RoutingEmergencyResponseCode;
import de.weltalor.umd.telemetry.TimedJsonEntry;
import de.weltalor.umd.util.ObjectUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RoutingEmergencyResponse extends BaseResponse implements TimedJsonEntry {

    public static class Builder extends Payload {

        private Long executedTimestamp;

        private Long eventId;


        public Builder() throws JSONException {
            super("");
        }

        public Builder(String data) throws JSONException {
            this(new JSONObject(data == null || data.isEmpty() ? "{}" : data));
        }

        public Builder(JSONObject json) throws JSONException {
            super(json);
            setExecutedTimestamp(json.has("executedTimestamp") ? json.getLong("executedTimestamp") : null);
            // The event id lives under the key "eventID", which toJson writes back unchanged, so a
            // round trip keeps it.
            setEventId(json.has("eventID") ? json.getLong("eventID") : null);
        }

        @Override
        protected ResponseCode parseCode(String code) {
            return RoutingEmergencyResponseCode.valueOf(code);
        }

        public Builder setExecutedTimestamp(Long executedTimestamp) {
            this.executedTimestamp = executedTimestamp;
            return this;
        }

        public Builder setEventId(Long eventId) {
            this.eventId = eventId;
            return this;
        }

        public RoutingEmergencyResponse build() {
            return new RoutingEmergencyResponse(this);
        }

    }


    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // org.json drops null fields from the output rather than writing them as null.
        json.put("executedTimestamp", ((Builder) payload).executedTimestamp);
        json.put("eventID", ((Builder) payload).eventId);
        return json;
    }

    public Long getEventId() {
        return ((Builder) payload).eventId;
    }

    public Long getExecutedTimestamp() {
        return ((Builder) payload).executedTimestamp;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = super.equals(obj);
        if (result && obj != null && obj instanceof RoutingEmergencyResponse) {
            RoutingEmergencyResponse rhs = (RoutingEmergencyResponse) obj;
            result &= ObjectUtils.equalsSafe(getExecutedTimestamp(), rhs.getExecutedTimestamp()) &&
                    ObjectUtils.equalsSafe(getEventId(), rhs.getEventId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Each field is XORed with its own constants and the two halves are ORed, so a response
        // with neither field hashes to 0.
        return (getExecutedTimestamp() != null ? getExecutedTimestamp().hashCode() ^ 123 ^ 47 ^ 17 : 0) |
                (getEventId() != null ? getEventId().hashCode() ^ 13 ^ 3 : 0);
    }

    @Override
    public String toString() {
        try {
            // Returns the JSON text, or "unknown" if serialization throws.
            return this.toJson().toString();
        } catch (JSONException e) {
            return "unknown";
        }
    }

    private RoutingEmergencyResponse(Builder builder) {
        super(builder);
    }

}
