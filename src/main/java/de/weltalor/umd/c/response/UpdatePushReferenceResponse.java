/*
 * Represents the reply to an update of the push reference, holding a status code and an optional
 * executed timestamp. Its Builder parses JSON or accepts setter values and is stored as the built
 * response's payload, and the getters read from it after a cast. toJson, equals and hashCode layer
 * the timestamp over the base status handling.
 */
package de.weltalor.umd.c.response;

import de.weltalor.umd.domain.response.code.ResponseCode;
import de.weltalor.umd.domain.response.code.UpdatePushReferenceResponseCode;
import de.weltalor.umd.telemetry.TimedJsonEntry;
import de.weltalor.umd.util.ObjectUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePushReferenceResponse extends BaseResponse implements TimedJsonEntry {

    public static class Builder extends Payload {

        private Long executedTimestamp;

        public Builder() throws JSONException {
            super("");
        }

        public Builder(String data) throws JSONException {
            this(new JSONObject(data == null || data.isEmpty() ? "{}" : data));
        }

        public Builder(JSONObject json) throws JSONException {
            super(json);
            // A missing key leaves the timestamp null, and super(json) has already parsed the
            // status.
            setExecutedTimestamp(json.has("executedTimestamp") ? json.getLong("executedTimestamp") : null);
        }

        @Override
        protected ResponseCode parseCode(String code) {
            return UpdatePushReferenceResponseCode.valueOf(code);
        }

        public Builder setExecutedTimestamp(Long executedTimestamp) {
            this.executedTimestamp = executedTimestamp;
            return this;
        }

        public UpdatePushReferenceResponse build() {
            return new UpdatePushReferenceResponse(this);
        }

    }


    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // org.json removes the key when the value is null, so an unset timestamp does not appear.
        json.put("executedTimestamp", ((Builder) payload).executedTimestamp);
        return json;
    }

    public Long getExecutedTimestamp() {
        return ((Builder) payload).executedTimestamp;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = super.equals(obj);
        if (result && obj != null && obj instanceof UpdatePushReferenceResponse) {
            UpdatePushReferenceResponse rhs = (UpdatePushReferenceResponse) obj;
            result &= ObjectUtils.equalsSafe(getExecutedTimestamp(), rhs.getExecutedTimestamp());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes only the timestamp, mixed with constants that XOR to 69; without a timestamp the
        // result is 0.
        return getExecutedTimestamp() != null ? getExecutedTimestamp().hashCode() ^ 123 ^ 47 ^ 17 : 0;
    }

    private UpdatePushReferenceResponse(Builder builder) {
        super(builder);
    }

}
