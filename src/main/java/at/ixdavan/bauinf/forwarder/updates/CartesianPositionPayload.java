/*
 * Carries one device's timestamped x, y, z position as a fixed-length binary record. readPayload
 * builds a new TimestampedPosition from the buffer, and writePayload emits the same fields in the
 * same order. The timestamp passes through the scaling helpers inherited from PositionPayload, and
 * the coordinates are written as raw doubles.
 */
package at.ixdavan.bauinf.forwarder.updates;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.nio.ByteBuffer;
import java.util.UUID;

public class CartesianPositionPayload extends PositionPayload {

	/**
	 * Four doubles of 8 bytes each, 32 bytes in all: the timestamp, then x, y and z.
	 */
	private static final int SIZE = 4 * (Double.SIZE / Byte.SIZE);

	public CartesianPositionPayload() {

	}

	public CartesianPositionPayload(final UUID uuid, final TimestampedPosition position) {
		super(uuid, position);
	}

	@Override
	public int getPayloadLength() {
		return SIZE;
	}

	@Override
	public void readPayload(final ByteBuffer buf) {
		// A fresh position object is made, so decoding never overwrites a position handed out
		// earlier by getPosition.
		position = new TimestampedPosition();
		readTimestamp(buf, position);
		position.x = buf.getDouble();
		position.y = buf.getDouble();
		position.z = buf.getDouble();
	}

	@Override
	public ByteBuffer writePayload(final ByteBuffer buf) {
		writeTimestamp(buf, position);
		buf.putDouble(position.x);
		buf.putDouble(position.y);
		buf.putDouble(position.z);
		return buf;
	}

	@Override
	protected boolean matches(final DataUpdate other) {
		boolean equal = false;
		if (other instanceof CartesianPositionPayload) {
			final TimestampedPosition otherPosition = ((CartesianPositionPayload) other).position;
			// Values are compared exactly with ==, so the timestamp and all three coordinates must
			// be equal. The update's uuid is not part of this comparison.
			equal = position.timestamp == otherPosition.timestamp && position.x == otherPosition.x && position.y == otherPosition.y && position.z == otherPosition.z;
		}
		return equal;
	}

	@Override
	public String toString() {
		return "from " + getUuid() + ": " + position.toString();
	}
}
