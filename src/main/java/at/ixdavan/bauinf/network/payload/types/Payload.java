/*
 * Abstract base for network payloads. Each subclass reports its byte length through size and moves
 * its fields with readFrom and writeTo. size must equal the bytes writeTo actually emits. The
 * protected constants give fixed field widths, and the uuid helpers share one encoding across
 * subclasses.
 */
package at.ixdavan.bauinf.network.payload.types;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Message payload for network transmission.
 */
public abstract class Payload {

	public static final int NONE = 0x0000;

	/**
	 * 16 bytes: two longs.
	 */
	protected static final int UUID_SIZE = 2 * (Long.SIZE / Byte.SIZE);
	/**
	 * 24 bytes: three doubles.
	 */
	protected static final int POSITION_SIZE = 3 * (Double.SIZE / Byte.SIZE);
	protected static final int EXTENDED_SIZE = POSITION_SIZE + Short.SIZE / Byte.SIZE; // "extended" is a position plus another short
	protected static final int TIMESTAMP_SIZE = 24;
	protected static final int LONG_SIZE = Long.SIZE / Byte.SIZE;

	/**
	 * A uuid is sent as its most significant long followed by its least significant long. readUuid
	 * and writeUuid must use that same order.
	 */
	protected static UUID readUuid(final ByteBuffer buf) {
		final long msb = buf.getLong();
		final long lsb = buf.getLong();
		return new UUID(msb, lsb);
	}

	protected static void writeUuid(final ByteBuffer buf, final UUID uuid) {
		buf.putLong(uuid.getMostSignificantBits());
		buf.putLong(uuid.getLeastSignificantBits());
	}

	/**
	 * Returns the length of this payload in bytes.
	 */
	public abstract int size();

	/**
	 * Reads this payload's data from the given buffer.
	 */
	public abstract void readFrom(final ByteBuffer buf);

	/**
	 * Writes the data of this payload to the given buffer, starting at the
	 * buffer's current position and increasing the position for the following
	 * write operations.
	 */
	public abstract ByteBuffer writeTo(final ByteBuffer buf);

}
