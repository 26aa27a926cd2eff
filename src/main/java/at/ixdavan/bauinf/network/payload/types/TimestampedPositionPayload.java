/*
 * Sends a timestamped position as a double timestamp plus x, y and z narrowed to floats, 20 bytes
 * in all. Subclasses reuse this format and only narrow equals.
 */
package at.ixdavan.bauinf.network.payload.types;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.nio.ByteBuffer;

public class TimestampedPositionPayload extends Payload {

	/**
	 * 8 bytes for the timestamp plus 3 × 4 for the coordinates, 20 bytes.
	 */
	private static final int SIZE = (Double.SIZE / Byte.SIZE) + 3 * (Float.SIZE / Byte.SIZE);

	private TimestampedPosition position;

	public TimestampedPositionPayload() {
	}

	public TimestampedPositionPayload(final TimestampedPosition position) {
		this.position = position;
	}

	public TimestampedPosition getPosition() {
		return position;
	}

	@Override
	public int size() {
		return SIZE;
	}

	@Override
	public void readFrom(final ByteBuffer buf) {
		position = new TimestampedPosition();
		position.timestamp = buf.getDouble();
		position.x = buf.getFloat();
		position.y = buf.getFloat();
		position.z = buf.getFloat();
	}

	@Override
	public ByteBuffer writeTo(final ByteBuffer buf) {
		buf.putDouble(position.timestamp);
		// Casting to float loses precision, so a position read back may differ from the one
		// written. For example, 0.1 comes back as about 0.10000000149.
		buf.putFloat((float) position.x);
		buf.putFloat((float) position.y);
		buf.putFloat((float) position.z);
		return buf;
	}

	@Override
	public boolean equals(final Object obj) {
		boolean equal = false;
		if (obj instanceof TimestampedPositionPayload) {
			final TimestampedPosition otherPosition = ((TimestampedPositionPayload) obj).position;
			// Compares exactly with == and accepts any TimestampedPositionPayload subclass.
			equal = position.timestamp == otherPosition.timestamp && position.x == otherPosition.x && position.y == otherPosition.y && position.z == otherPosition.z;
		}
		return equal;
	}

	@Override
	public int hashCode() {
		// The hash comes from TimestampedPosition.hashCode, with 0 when no position is set.
		return position != null ? position.hashCode() : 0;
	}

	@Override
	public String toString() {
		return position.toString();
	}
}
