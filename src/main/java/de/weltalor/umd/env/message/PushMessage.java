package de.weltalor.umd.env.message;

import de.weltalor.umd.layer.model.push.PushMessageCode;
import de.weltalor.umd.telemetry.TimedJsonEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message as it arrives from the push channel (a map of strings) or from the server poll
 * (an entry of "messageList"). The keys are those of
 * {@link de.weltalor.umd.layer.model.push.PushMessage}; the message code is read as a
 * {@link PushMessageCode}, an unlisted or absent code as {@link PushMessageCode#UNKNOWN}.
 */
public class PushMessage implements TimedJsonEntry {

	public static final String KEY_MESSAGE_CODE = "messageCode";
	public static final String KEY_ACCOUNT_ID = "accountID";
	public static final String KEY_REASON_CODE = "reasonCode";
	public static final String KEY_TEST_SUCCESSFUL = "testSuccessful";
	public static final String KEY_TITLE = "title";
	public static final String KEY_TEXT = "text";
	public static final String KEY_VERSION = "version";
	public static final String KEY_LICENSE_PLATE = "licensePlateNumber";
	public static final String KEY_MESSAGE_TIME = "messageTime";
	public static final String KEY_ID = "id";

	/**
	 * The message as key/value strings; every getter reads it.
	 */
	private final Map<String, String> data;

	private PushMessage(final Map<String, String> data) {
		super();
		this.data = data;
	}

	/**
	 * @return the message as key/value strings, as the push channel delivers it
	 */
	public Map<String, String> getData() {
		return Collections.unmodifiableMap(data);
	}

	/**
	 * @return the message code, UNKNOWN if absent or not listed
	 */
	public PushMessageCode getType() {
		final Integer value = parseInteger(data.get(KEY_MESSAGE_CODE));
		return value != null ? PushMessageCode.fromValue(value.intValue()) : PushMessageCode.UNKNOWN;
	}

	/**
	 * @return the server account id the message is meant for
	 */
	public String getAccountName() {
		return data.get(KEY_ACCOUNT_ID);
	}

	/**
	 * @return the reason code (e.g. of a deactivation)
	 */
	public Short getCode() {
		final Integer value = parseInteger(data.get(KEY_REASON_CODE));
		return value != null ? Short.valueOf(value.shortValue()) : null;
	}

	public Boolean getTestSuccessful() {
		final String value = data.get(KEY_TEST_SUCCESSFUL);
		return value != null ? Boolean.valueOf(value) : null;
	}

	public String getTitle() {
		return data.get(KEY_TITLE);
	}

	public String getText() {
		return data.get(KEY_TEXT);
	}

	/**
	 * @return the app version code the message refers to
	 */
	public Integer getVersion() {
		return parseInteger(data.get(KEY_VERSION));
	}

	public String getLicensePlate() {
		return data.get(KEY_LICENSE_PLATE);
	}

	public Long getMessageTime() {
		return parseLong(data.get(KEY_MESSAGE_TIME));
	}

	public Long getId() {
		return parseLong(data.get(KEY_ID));
	}

	/**
	 * A received message keeps its own message time, so the send time is not recorded.
	 */
	@Override
	public void setTimestamp(long newTimestamp) {
		// nothing to do here
	}

	@Override
	public JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			json.put(entry.getKey(), entry.getValue());
		}
		return json;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PushMessage && data.equals(((PushMessage) obj).data);
	}

	@Override
	public int hashCode() {
		return data.hashCode();
	}

	@Override
	public String toString() {
		return data.toString();
	}

	private static Integer parseInteger(final String value) {
		return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
	}

	private static Long parseLong(final String value) {
		return value == null || value.trim().isEmpty() ? null : Long.valueOf(value.trim());
	}

	/**
	 * Builds a message from the push channel's data, from a JSON object of the poll answer or
	 * from single values (messages the app makes up itself).
	 */
	public static final class Builder {

		private final Map<String, String> data = new HashMap<>();

		public Builder() {
			super();
		}

		/**
		 * @param data the push channel's data; null values are left out
		 */
		public Builder(final Map<String, String> data) {
			this();
			if (data != null) {
				for (Map.Entry<String, String> entry : data.entrySet()) {
					put(entry.getKey(), entry.getValue());
				}
			}
		}

		/**
		 * @param json one entry of the poll answer's "messageList"; JSON null values are left out
		 */
		public Builder(final JSONObject json) {
			this();
			if (json != null) {
				for (Iterator<String> keys = json.keys(); keys.hasNext();) {
					final String key = keys.next();
					if (!json.isNull(key)) {
						put(key, String.valueOf(json.opt(key)));
					}
				}
			}
		}

		/**
		 * @param login the server account id the message is meant for
		 */
		public Builder setLogin(final String login) {
			put(KEY_ACCOUNT_ID, login);
			return this;
		}

		public Builder setCode(final PushMessageCode code) {
			put(KEY_MESSAGE_CODE, code != null ? String.valueOf(code.getId()) : null);
			return this;
		}

		/**
		 * @param reasonCode the reason code (e.g. of a deactivation)
		 */
		public Builder setExtra(final Short reasonCode) {
			put(KEY_REASON_CODE, reasonCode != null ? String.valueOf(reasonCode) : null);
			return this;
		}

		public PushMessage build() {
			return new PushMessage(new HashMap<>(data));
		}

		private void put(final String key, final String value) {
			if (value != null) {
				data.put(key, value);
			} else {
				data.remove(key);
			}
		}
	}
}
