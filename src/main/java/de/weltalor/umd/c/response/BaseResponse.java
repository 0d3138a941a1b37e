/*
 * Defines the shared shape of protocol responses: a response wraps a Payload built from JSON text
 * or an object, and the subclass's parseCode turns the optional "status" field into a
 * ResponseCode. Serialization, equality and hashing here cover only that code, and subclasses
 * extend each of them with their own fields.
 */
package de.weltalor.umd.c.response;

import de.weltalor.umd.domain.response.code.ResponseCode;
import de.weltalor.umd.telemetry.TimedJsonEntry;
import de.weltalor.umd.util.ObjectUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseResponse implements TimedJsonEntry {

    protected final Payload payload;

    public BaseResponse(Payload payload) {
        this.payload = payload;
    }

    public abstract static class Payload {

        protected ResponseCode code;

        public Payload(String json) throws JSONException {
            this(new JSONObject(json == null || json.isEmpty() ? "{}" : json));
        }

        public Payload(JSONObject json) throws JSONException {
            if (json.has("status")) {
                // parseCode runs inside this superclass constructor, before any subclass field
                // initializers, so overrides must not read subclass state.
                this.code = parseCode(json.get("status").toString());
            }
        }

        protected abstract ResponseCode parseCode(String code);

    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        ResponseCode code = payload.code;
        // A missing code is written as an empty status string rather than left out.
        json.put("status", code != null ? code.toString() : "");
        return json;
    }

    public ResponseCode getCode() {
        return payload.code;
    }

    @Override
    public void setTimestamp(long timestamp) {
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof BaseResponse) {
            BaseResponse rhs = (BaseResponse) obj;
            result = ObjectUtils.equalsSafe(getCode(), rhs.getCode());
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = 13;
        result |= this.payload.code != null ? this.payload.code.hashCode() ^ 73 ^ 31 ^ 13 : 0;
        return result;
    }

}
