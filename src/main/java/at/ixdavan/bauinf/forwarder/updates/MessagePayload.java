/*
 * Sends a Message as a fixed 56-byte record: originator uuid, time, type ordinal, object ordinal,
 * then coordinates. readPayload must consume the fields in exactly the order writePayload emits
 * them. The message is then rebuilt from those parts.
 */
package at.ixdavan.bauinf.forwarder.updates;

import at.ixdavan.bauinf.message.Message;
import at.ixdavan.bauinf.message.Message.MessageType;
import at.ixdavan.bauinf.message.MessageObject;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.nio.ByteBuffer;
import java.util.UUID;

public class MessagePayload extends DataUpdate {

	/**
	 * The fields before the coordinates take 32 bytes (16 for the uuid, 8 for the time, 4 each for
	 * two ordinals).
	 */
	private static final int SIZE = 56;

	private Message message;

	public MessagePayload() {
	}

	/**
	 * The update's uuid is taken from the message originator, so the message must not be null.
	 */
	public MessagePayload(Message message) {
		super(message.getOriginator());
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}

	@Override
	public int getPayloadLength() {
		return SIZE;
	}

	@Override
	public void readPayload(final ByteBuffer buf) {
		final UUID uuid = readUuid(buf);
		final long time = buf.getLong();
		// Type and object are sent as enum ordinals. Reordering the MessageType or MessageObject
		// constants changes the meaning of the bytes on both ends.
		final MessageType type = MessageType.fromOrdinal(buf.getInt());
		final MessageObject object = MessageObject.fromOrdinal(buf.getInt());
		final UtmCoordinate coords = readPosition(buf);

		message = new Message(type, uuid, time, coords, object);
	}

	@Override
	public ByteBuffer writePayload(final ByteBuffer buf) {
		writeUuid(buf, message.getOriginator());
		buf.putLong(message.getTime());
		buf.putInt(message.getType().ordinal());
		buf.putInt(message.getObject().ordinal());
		writePosition(buf, message.getCoordinates());
		return buf;
	}

	@Override
	protected boolean matches(final DataUpdate other) {
		// Matching delegates entirely to Message.equals.
		return other instanceof MessagePayload ? message.equals(((MessagePayload) other).message) : false;
	}

	@Override
	protected int contentHash() {
		return message.hashCode();
	}

	@Override
	public String toString() {
		return "device: " + getUuid() + " message: " + message.toString();
	}
}
