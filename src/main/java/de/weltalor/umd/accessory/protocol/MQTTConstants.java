package de.weltalor.umd.accessory.protocol;

/**
 * Constants of the MQTT-like sensor protocol: the message type in the upper four bits of the
 * header byte and the quality of service in bits 1 and 2.
 */
public final class MQTTConstants {

	private MQTTConstants() {
		// constants only
	}

	/**
	 * Message types, numbered as in MQTT (CONNECT 1, CONNACK 2, PUBLISH 3, PUBACK 4, PINGREQ 12).
	 */
	public enum MessageType {
		CONNECT(1),
		CONNACK(2),
		PUBLISH(3),
		PUBACK(4),
		PING(12);

		private final int value;

		MessageType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * @param value the four type bits of a header byte
		 * @return the matching type
		 * @throws IllegalArgumentException for a type the protocol does not know, so the frame
		 *             counts as damaged
		 */
		public static MessageType fromValue(int value) {
			for (MessageType type : values()) {
				if (type.value == value) {
					return type;
				}
			}
			throw new IllegalArgumentException("Illegal message type received: " + value);
		}
	}

	/**
	 * Quality of service levels of the two QoS bits; the app always sends LOW.
	 */
	public enum QoS {
		LOW(0),
		MEDIUM(1),
		HIGH(2);

		private final int value;

		QoS(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * @param value the two QoS bits of a header byte
		 * @return the matching level
		 * @throws IllegalArgumentException for the reserved value 3
		 */
		public static QoS fromValue(int value) {
			for (QoS qos : values()) {
				if (qos.value == value) {
					return qos;
				}
			}
			throw new IllegalArgumentException("Illegal QoS received: " + value);
		}
	}
}
