/*
 * Models the response to a push-message fetch: a Builder parses the status, an optional current
 * timestamp and an optional array of message objects, and build() makes that same Builder the
 * response's payload. Getters read fields back by casting the payload to Builder, which holds
 * because the only constructor takes a Builder. toJson, equals and hashCode extend the base status
 * handling with the timestamp and the message list.
 */
package de.weltalor.umd.c.response;

import de.weltalor.umd.domain.response.code.GetPushMessagesResponseCode;
import de.weltalor.umd.domain.response.code.ResponseCode;
import de.weltalor.umd.env.message.PushMessage;
import de.weltalor.umd.telemetry.SampleList;
import de.weltalor.umd.telemetry.TimedJsonEntry;
import de.weltalor.umd.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessagesResponse extends BaseResponse implements TimedJsonEntry {

    public static class Builder extends Payload {

        private Long currentTimestamp;

        private SampleList messageList;


        public Builder() throws JSONException {
            this((String) null);
        }

        public Builder(String json) throws JSONException {
            this(new JSONObject(json == null || json.isEmpty() ? "{}" : json));
        }

        public Builder(JSONObject json) throws JSONException {
            super(json);
            if (json != null) {
                // Absent keys leave the fields null; getLong and getJSONArray throw JSONException
                // if a present value cannot be read as that type.
                setCurrentTimestamp(json.has("currentTimestamp") ? json.getLong("currentTimestamp") : null);
                parseMessageList(json.has("messageList") ? json.getJSONArray("messageList") : null);
            }
        }

        @Override
        protected ResponseCode parseCode(String code) {
            return GetPushMessagesResponseCode.valueOf(code);
        }

        public Builder setCurrentTimestamp(Long currentTimestamp) {
            this.currentTimestamp = currentTimestamp;
            return this;
        }

        public Builder setMessageList(List<PushMessage> messages) {
            // The list is wrapped in a SampleList; passing null clears the field.
            this.messageList = messages != null ? new SampleList(messages) : null;
            return this;
        }

        public Builder parseMessageList(JSONArray json) throws JSONException {
            // A null array leaves any earlier list untouched, while an empty array yields an
            // empty, non-null list.
            if (json != null) {
                final List<PushMessage> messages = new ArrayList<>(json.length());
                for (int i = 0; i < json.length(); i++) {
                    final JSONObject messageJson = json.getJSONObject(i);
                    // Every element must be a JSON object, since getJSONObject throws otherwise;
                    // each one is built into a PushMessage through its own Builder.
                    messages.add(new PushMessage.Builder(messageJson).build());
                }
                setMessageList(messages);
            }
            return this;
        }

        public PushMessagesResponse build() {
            return new PushMessagesResponse(this);
        }

    }


    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // org.json drops a key whose value is null, so an unset timestamp does not appear in the
        // output.
        json.put("currentTimestamp", getCurrentTimestamp());
        // An unset message list is left out in the same way.
        json.put("messageList", getMessageList() != null ? getMessageList().toJson() : null);
        return json;
    }

    public Long getCurrentTimestamp() {
        return ((Builder) payload).currentTimestamp;
    }

    public SampleList getMessageList() {
        return ((Builder) payload).messageList;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = super.equals(obj);
        if (result && obj != null && obj instanceof PushMessagesResponse) {
            PushMessagesResponse rhs = (PushMessagesResponse) obj;
            result &= ObjectUtils.equalsSafe(getCurrentTimestamp(), rhs.getCurrentTimestamp()) &&
                    ObjectUtils.listsEqual(getMessageList(), rhs.getMessageList());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The timestamp is cut to its low 32 bits by intValue and then XORed with constants that
        // combine to 69.
        int result = (getCurrentTimestamp() != null ? getCurrentTimestamp().intValue() : 0) ^ 123 ^ 47 ^ 17;
        result |= getMessageList() != null ? getMessageList().hashCode() ^ 67 : 0;
        return result;
    }


    private PushMessagesResponse(Builder builder) {
        super(builder);
    }

}
