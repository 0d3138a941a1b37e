package de.weltalor.umd.accessory.protocol;

import android.os.Bundle;

import de.weltalor.umd.accessory.protocol.messages.OutgoingMessage;
import de.weltalor.umd.accessory.protocol.messages.PublishType;
import de.weltalor.umd.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One packet in an MQTT-style layout: a header byte, a base-128 remaining-length field, then a
 * type-specific body. Parsed body fields go into the variable header Bundle under fixed keys.
 */
public class ProtocolMessage 
{

	/**
	 * Every string field is read and written as US-ASCII.
	 */
	public static final String encoding = StandardCharsets.US_ASCII.name();

	/**
	 * The builder is used to parse a byte array between start & end index as an MQTT message
	 * or to build up a message.
	 */
	public static class MessageBuilder 
	{
		private boolean retain;
		private MQTTConstants.QoS qos;
		private MQTTConstants.MessageType type;
		private boolean duplicated;
		private OutgoingMessage payload;
		private Bundle variableHeader = new Bundle();
		/**
		 * Absolute index just past this message when more bytes follow in the buffer, otherwise 0.
		 */
		private int endOffset = 0;

		public MessageBuilder(byte[] source) 
		{
			this(source, 0);
		}

		/**
		 * Parses the message starting at the given position.
		 */
		public MessageBuilder(byte[] source, int startPos) 
		{
			parse(source, startPos);
		}

		/**
		 * Extracts all message informations.
		 */
		private void parse(byte[] source, int startPos) 
		{
			// A null buffer or a negative start leaves type, qos and the header unset without
			// throwing.
			if (source == null || startPos < 0) 
			{
				return;
			}
			if (startPos >= source.length)
			{
				throw new IllegalArgumentException(
					String.format("Illegal message start %d for buffer of length %d", startPos, source.length));
			}
			// The byte is sign-extended to int; the masks below drop the extra bits. Example: 0xB0
			// becomes -80, and (-80 >> 4) & 0xf gives 11.
			final int headerByte = source[startPos];
			int pos = startPos;

			// [byte 0] header
			this.type = MQTTConstants.MessageType.fromValue((headerByte >> 4) & 0xf);
			this.duplicated = ((headerByte >> 3) & 1) == 1;
			this.qos = MQTTConstants.QoS.fromValue((headerByte >> 1) & 3);
			this.retain = (headerByte & 0x1) == 1;

			// [byte 1++] msg type dependend (size[, variable header , payload])
			pos++;
			int multiplier = 1;
			int remainingLength = 0;
			// Checks the blocksize. If the highest bit is set to 1, it
			// indicates that an additional byte follows.
			byte b;
			// Example: bytes 0xC1 0x02 give 65 + 2 * 128 = 321. The loop has no byte limit, so a
			// long run can overflow to a negative total, which is rejected below.
			do 
			{
				if (pos >= source.length)
				{
					throw new IllegalArgumentException("Illegal message received! Incomplete length field");
				}
				b = source[pos++];
				remainingLength += (b & 0x7F) * multiplier;
				multiplier *= 128;
			} while ((b & 0x80) != 0);

			// This bound and every body parser take the body to start at pos, right after the
			// length field of any size.
			if (remainingLength < 0 || remainingLength > source.length - pos)
			{
				throw new IllegalArgumentException(
					String.format("Illegal message received! Length %d exceeds buffer", remainingLength));
			}

			// Example: startPos 0 and remaining length 5 give 7; a 7-byte buffer resets this to 0,
			// while in a 10-byte buffer byte 7 starts the next message.
			this.endOffset = pos + remainingLength;

			// The ''end offset'' is only set, if a buffer with more than one message is handled.
			if (source.length == this.endOffset) 
			{
				this.endOffset = 0;
			}

			// Parse the body (depending on the message type)
			switch (this.type) 
			{
				case CONNECT: parseConnect(source, remainingLength, pos); break;
				case CONNACK: parseConnack(source, remainingLength, pos); break;
				case PUBACK: parsePubAck(source, remainingLength, pos); break;
				case PUBLISH: parsePublish(source, remainingLength, pos); break;
				case PING: parsePing(source, remainingLength, pos); break;
				// Other types keep an empty variable header.
				default: break;
			}
		}

		/**
		 * May only be called with message type 'CONNECT'.
		 */
		private void parseConnect(byte[] source, int remainingLength, int startPos) 
		{
			try
			{
				// The body is 38 bytes: mode 1, user type 1, alias 8, company id 4, registration
				// date 8, phone id 16.
				int pos = startPos; // Fixed Header already handled
				int length = remainingLength;

				if (length >= 38) 
				{
					// Single bytes are signed, so values 0x80 to 0xFF come out negative.
					this.variableHeader.putInt("connectionMode", Integer.valueOf(source[pos++]));
					this.variableHeader.putChar("userType", (char) source[pos++]);
					this.variableHeader.putString("accountAlias", 
												  new String(source, pos, 8, encoding).trim());
					pos += 8;
					this.variableHeader.
						putInt("tgicCompanyId", 
							   Integer.valueOf(ByteUtils.readInt(source, pos)));
					pos += 4;
					this.variableHeader.
						putLong("registrationDate", 
								Long.valueOf(ByteUtils.readLong(source, pos)));
					pos += 8;
					this.variableHeader.
						putString("phoneId", 
								  new String(source, pos, 16, encoding).trim());
				}
				else 
				{
					throw new IllegalArgumentException(
						String.format("Illegal connect received! Length %d", length));
				}
			}
			catch (Throwable ex)
			{
				// Rethrows unchanged, so the checked UnsupportedEncodingException leaves without a
				// throws clause and the IllegalArgumentException keeps its type.
				throw sneakyThrow(ex);
			}
		}

		/**
		 * May only be called, if message type is 'CONNACK'.
		 */
		private void parseConnack(byte[] source, int remainingLength, int startPos) 
		{
			try
			{
				int pos = startPos; // Fixed Header already handled
				int length = remainingLength;

				// Messages with at least 17 bytes also carry the BLE data,
				// shorter ones (at least 12 bytes) get default values for it.
				if (length >= 17) {
					// The fixed part is 17 bytes: state 1, return code 1, uid 6, four version
					// bytes, BLE status 1, major 2, minor 2.
					this.variableHeader.putInt("sensorState", Integer.valueOf(source[pos++]));
					this.variableHeader.putInt("returnCode", Integer.valueOf(source[pos++]));
					this.variableHeader.putString("uid", ByteUtils.toHexRange(pos, 6, source));
					pos += 6;
					this.variableHeader.putInt("hwVersion", Integer.valueOf(source[pos++]));
					this.variableHeader.putInt("swVersionMajor", Integer.valueOf(source[pos++]));
					this.variableHeader.putInt("swVersionMinor", Integer.valueOf(source[pos++]));
					this.variableHeader.putInt("protocolVersion", Integer.valueOf(source[pos++]));
					this.variableHeader.putInt("btLeStatus", Integer.valueOf(source[pos++]));
					// iBeacon Major and Minor (2 Bytes each)
					int major = ByteUtils.readUnsignedShort(Arrays.copyOfRange(source, pos, pos+2));
					this.variableHeader.putInt("iBeaconMajor", major);
					pos += 2;
					int minor = ByteUtils.readUnsignedShort(Arrays.copyOfRange(source, pos, pos+2));
					this.variableHeader.putInt("iBeaconMinor", minor);
					// The name then takes length - 17 bytes and is empty at exactly 17. Example:
					// remaining length 25 leaves an 8-byte name.
					pos += 2;
					// The name fills the rest of the message
					this.variableHeader.putString("btLeName", new String(source, pos, startPos + length - pos, encoding).trim());
				}
				else if (length >= 12) {
					// Both forms put the same keys, so readers need not check which form arrived.
					this.variableHeader.putInt("sensorState", Integer.valueOf(source[pos++]));
					this.variableHeader.putInt("returnCode", Integer.valueOf(source[pos++]));
					this.variableHeader.putString("uid", ByteUtils.toHexRange(pos, 6, source));
					pos += 6;
					this.variableHeader.putInt("hwVersion", Integer.valueOf(source[pos++]));
					this.variableHeader.putInt("swVersionMajor", Integer.valueOf(source[pos++]));
					this.variableHeader.putInt("swVersionMinor", Integer.valueOf(source[pos++]));
					this.variableHeader.putInt("protocolVersion", Integer.valueOf(source[pos++]));
					this.variableHeader.putInt("btLeStatus", 0);
					this.variableHeader.putInt("iBeaconMajor", 0);
					this.variableHeader.putInt("iBeaconMinor", 0);
					this.variableHeader.putString("btLeName", "");
				}
				else 
				{
					throw new IllegalArgumentException(
						String.format("Illegal connect acknowledgement received! Length %d", length));
				}
			}
			catch (Throwable ex)
			{
				throw sneakyThrow(ex);
			}
		}

		/**
		 * May only be called, if message type is 'PING'.
		 */
		private void parsePing(byte[] bs, int remainingLength, int pos1) 
		{
			final int length = remainingLength;

			// An empty ping body is allowed and adds no state key.
			if (length != 0) {
				if (length >= 1)
					this.variableHeader.putInt("state", Integer.valueOf(bs[pos1]));
				else
					throw new IllegalArgumentException("Illegal ping received!");
			}
		}

		/**
		 * May only be called, if message type is 'PUBACK'.
		 */
		private void parsePubAck(byte[] source, int remainingLength, int startPos) 
		{
			final int length = remainingLength;
			
			// An empty body throws.
			if (length >= 1) 
			{
				this.variableHeader.
					putInt("returnCode", Integer.valueOf(source[startPos]));
			}
			else 
			{
				throw new IllegalArgumentException("Illegal ping received!");
			}
		}

		/**
		 * May only be called, if message type is 'PUBLISH'.
		 */
		private void parsePublish(byte[] source, int remainingLength, int startPos) 
		{
			int pos = startPos; // Fixed Header already handled
			int length = remainingLength;

			// The first body byte selects the publish type; each sub-parser gets pos at that byte
			// and a length that includes it, so it rereads the byte as messageType.
			if (length < 1)
			{
				throw new IllegalArgumentException("Illegal publish received!");
			}

		    PublishType type = PublishType.fromValue((char) source[pos]);
		    
		    switch(type)
		    {
		    	case CRASH: parseCrash(source, length, pos); break;		
		    	case DELETE_ALL_GUEST_USER: parseDeleteAll(source, length, pos); break;
		    	case DELETE_GUEST_USER: parseDeleteGuest(source, length, pos); break;
		    	case RESET_UMS: parseResetUms(source, length, pos); break;
		    	case SHOW_BLINK_CODE: parseShowBlinkCode(source, length, pos); break;
		    	case FLASH_UMS: parseFlashUms(source, length, pos); break;
		    	default: break;
		    }
		}

		/**
		 * May only be called, if message type was set correctly.
		 */
		public void parseShowBlinkCode(byte[] source, int length, int startPos)
		{
			int pos = startPos;
			if (length >= 1) 
			{
				this.variableHeader.putChar("messageType", (char) source[pos++]);

				// The blink code byte is optional.
				if (length >= 2)
				{
					this.variableHeader.putInt("blinkCode", source[pos++]);
				}
			}
		}

		/**
		 * May only be called, if message type was set correctly.
		 */
		public void parseFlashUms(byte[] source, int length, int startPos)
		{
			int pos = startPos;
			if (length >= 1) 
			{
				this.variableHeader.putChar("messageType", (char) source[pos++]);

				if (length >= 2) 
				{
					this.variableHeader.putByte("flashResultState", source[pos++]);
				}
			}
		}

		/**
		 * May only be called, if message type was set correctly.
		 */
		private void parseResetUms(byte[] source, int length, int startPos) 
		{
			int pos = startPos;
			if (length >= 1) 
			{
				this.variableHeader.putChar("messageType", (char) source[pos++]);
			}
		}

		private void parseDeleteGuest(byte[] source, int length, int startPos) 
		{
			try
			{
				int pos = startPos;
				// The id takes the remaining length - 1 bytes and is not trimmed; a body shorter
				// than 2 bytes adds nothing.
				if (length >= 2) 
				{
					this.variableHeader.putChar("messageType", (char) source[pos++]);
					String id = new String(source, pos, length - 1, encoding);
					this.variableHeader.putString("accountId", id);
				}
			}
			catch (Throwable ex)
			{
				throw sneakyThrow(ex);
			}
		}

		private void parseDeleteAll(byte[] source, int length, int startPos) 
		{
			int pos = startPos;
			if (length >= 1) 
			{
				this.variableHeader.putChar("messageType", (char) source[pos++]);
			}
		}

		private void parseCrash(byte[] source, int length, int startPos) 
		{
			int pos = startPos;
			// Needs the type byte plus four one-byte fields; shorter bodies are ignored without
			// error.
			if (length >= 5) 
			{
				this.variableHeader.putChar("messageType", (char) source[pos++]);
				this.variableHeader.putInt("id", Integer.valueOf(source[pos++])); 
				this.variableHeader.putInt("count", Integer.valueOf(source[pos++]));
				this.variableHeader.putInt("crashIndex", Integer.valueOf(source[pos++]));
				this.variableHeader.putInt("state", Integer.valueOf(source[pos++]));
			}
		}

		/**
		 * Um eine Message zu bauen (bspw. fuer Publish)
		 */
		public MessageBuilder(boolean retained, MQTTConstants.QoS qos, boolean duplicated, MQTTConstants.MessageType mtype) 
		{
			// For outgoing messages: the variable header stays empty and endOffset stays 0.
			this.retain = retained;
			this.qos = qos;
			this.duplicated = duplicated;
			this.type = mtype;
		}

		public MessageBuilder withPayload(OutgoingMessage payload) 
		{
			this.payload = payload;
			return this;
		}

		public ProtocolMessage build() 
		{
			return new ProtocolMessage(this);
		}
	}

	/**
	 * Liefert die Payload als Protected MQTT kompatible Binary.
	 */
	private ByteBuffer buildPayload() throws UnsupportedEncodingException 
	{
		ByteBuffer retVal = null;
		
		if(this.builder.payload != null)
		{
			// The buffer holds exactly size() bytes and toBytes sends all of them, so size() must
			// match what writeTo writes.
			retVal = ByteBuffer.allocate(builder.payload.size());
			builder.payload.writeTo(retVal);
		}
		else 
		{
			retVal = ByteBuffer.allocate(0);
		}

		return retVal;
	}

	/**
	 * Erzeugt aus der Message einen MQTT Binarypacket (inkl. Header).
	 */
	public byte[] toBytes() 
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			try 
			{
				// Same bit layout as in parsing. Example: type 3, QoS 1, no duplicate, no retain
				// gives 0x32. qos and type must be set.
				byte header = (byte) ((((this.builder.retain ? 1 : 0) | this.builder.qos.getValue() << 1 | (this.builder.duplicated ? 1 : 0) << 3) | (this.builder.type.getValue() << 4)));
				out.write(header);
				
				ByteBuffer length = buildPayload();
				int remainingLength = length != null ? length.capacity() : 0;

				// Mirrors the parse loop: 321 is written as 0xC1 0x02, and 0 as the single byte
				// 0x00.
				do 
				{
					byte digit = (byte) (remainingLength % 0x80);
					remainingLength /= 0x80;
					if (remainingLength > 0) 
					{
						digit |= 0x80;
					}
					out.write(digit);
				} while (remainingLength > 0);

				if (length != null && length.capacity() > 0) 
				{
					out.write(length.array());
				}

				return out.toByteArray();
			}
			finally 
			{
				out.close();
			}
		}
		catch (Throwable ex) 
		{
			// errors are passed on unchecked
			throw sneakyThrow(ex);
		}
	}

	private MessageBuilder builder;

	private ProtocolMessage(MessageBuilder builder) 
	{
		this.builder = builder;
	}

	public MQTTConstants.MessageType getType() 
	{
		return this.builder.type;
	}

	public MQTTConstants.QoS getQoS() 
	{
		return this.builder.qos;
	}

	/**
	 * The builder's own Bundle is returned, so changes made through it show in this message.
	 */
	public Bundle getVariableHeader() 
	{
		return this.builder.variableHeader;
	}

	// Two Message are the same, if they are from the same type with
	// the same state.
	@Override
	public boolean equals(Object o) 
	{
		boolean isEqual = false;
		if (o != null) 
		{
			if (o instanceof ProtocolMessage) 
			{
				ProtocolMessage message = (ProtocolMessage) o;
				// Only header fields are compared; the variable header and the payload are
				// ignored.
				isEqual =
					((message.getType() != null ? 
							message.getType().equals(this.builder.type) : this.builder.type == null) &&
					message.isDuplicated() == isDuplicated() &&
					message.isRetain() == isRetain() &&
					(message.getQoS() != null ? 
							message.getQoS().equals(this.builder.qos) : this.builder.qos == null));
			}
		}

		return isEqual;
	}

	public boolean isDuplicated() 
	{
		return this.builder.duplicated;
	}

	public boolean isRetain() 
	{
		return this.builder.retain;
	}

	public int getLength() 
	{
		// For parsed messages, the index where the next message starts, or 0; always 0 for built
		// messages.
		return this.builder.endOffset;
	}

	@Override
	public int hashCode() 
	{
		return Arrays.hashCode(new Object[] { this.builder.type, this.builder.qos,
			Boolean.valueOf(this.builder.duplicated), Boolean.valueOf(this.builder.retain) });
	}

	@Override
	public String toString() 
	{

		StringBuilder builder = new StringBuilder(50);
		builder.append("[ ");
		builder.append("Retain=").append(this.builder.retain);
		builder.append(" | ");
		builder.append("Type=").append(this.builder.type);
		builder.append(" | ");
		builder.append("Duplicated=").append(this.builder.duplicated);
		builder.append(" | ");
		builder.append("QoS=").append(this.builder.qos);

		if (this.builder.variableHeader.size() > 0) 
		{
			builder.append(" | ");
			builder.append("varheader=( ");
			for (String key : this.builder.variableHeader.keySet()) 
			{
				builder.append(key).append("=");
				builder.append(this.builder.variableHeader.get(key)).append(" ");
			}
			builder.append(" )");
		}
		builder.append(" ]");

		return builder.toString();
	}

	// Throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as an unchecked type at the call and the cast is erased, so any Throwable
		// passes through as it is. The return type only lets callers write throw sneakyThrow(ex).
		throw (T) thrown;
	}
}
