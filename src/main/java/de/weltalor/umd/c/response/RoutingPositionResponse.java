/*
 * Represents the reply to a routing position request: a status code and an optional
 * executedTimestamp. The Builder gathers both from a JSON string, a JSONObject or setters, and
 * build() hands that same Builder to the response as its payload. Setter calls made on the Builder
 * after build() therefore show through the response's getters. Serialization, equality and hashing
 * extend the base code handling with the timestamp.
 */
package de.weltalor.umd.c.response;

import de.weltalor.umd.domain.response.code.ResponseCode;
import de.weltalor.umd.domain.response.code.RoutingPositionResponseCode;
import de.weltalor.umd.telemetry.TimedJsonEntry;
import de.weltalor.umd.util.ObjectUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RoutingPositionResponse extends BaseResponse implements TimedJsonEntry {

    public static class Builder extends Payload {

        private Long executedTimestamp;

        public Builder() throws JSONException {
            // Goes through Payload's string constructor, which treats "" as "{}", so no code is
            // set and the timestamp keeps its null default.
            super("");
        }

        public Builder(String data) throws JSONException {
            this(new JSONObject(data == null || data.isEmpty() ? "{}" : data));
        }

        public Builder(JSONObject json) throws JSONException {
            super(json);
            // A present executedTimestamp that is not numeric makes getLong throw JSONException.
            setExecutedTimestamp(json.has("executedTimestamp") ? json.getLong("executedTimestamp") : null);
        }

        @Override
        protected ResponseCode parseCode(String code) {
            return RoutingPositionResponseCode.valueOf(code);
        }

        public Builder setExecutedTimestamp(Long executedTimestamp) {
            this.executedTimestamp = executedTimestamp;
            return this;
        }

        public RoutingPositionResponse build() {
            return new RoutingPositionResponse(this);
        }

    }


    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("executedTimestamp", ((Builder) payload).executedTimestamp);
        return json;
    }

    public Long getExecutedTimestamp() {
        return ((Builder) payload).executedTimestamp;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = super.equals(obj);
        if (result && obj != null && obj instanceof RoutingPositionResponse) {
            RoutingPositionResponse rhs = (RoutingPositionResponse) obj;
            result &= ObjectUtils.equalsSafe(getExecutedTimestamp(), rhs.getExecutedTimestamp());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The code is left out of the hash, and only a present timestamp contributes.
        return getExecutedTimestamp() != null ? getExecutedTimestamp().hashCode() ^ 123 ^ 47 ^ 17 : 0;
    }

    @Override
    public String toString() {
        try {
            return this.toJson().toString();
        } catch (JSONException e) {
            return "unknown";
        }
    }

    private RoutingPositionResponse(Builder builder) {
        super(builder);
    }

}
