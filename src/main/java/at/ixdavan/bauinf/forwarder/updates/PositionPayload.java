/*
 * Shared base for position updates. It holds the TimestampedPosition and provides readTimestamp
 * and writeTimestamp. These scale the timestamp on the wire according to the General
 * network_ms_timestamp setting, read once when the class loads. Subclasses call these helpers
 * first and then read or write their own coordinate fields.
 */
package at.ixdavan.bauinf.forwarder.updates;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import java.nio.ByteBuffer;
import java.util.UUID;

public abstract class PositionPayload extends DataUpdate {

	private static double timestampScale;
	private static double timestampInverseScale;
	static {
		// Sender and receiver must agree on this flag. With it on, a timestamp of 12.5 is written
		// as 12500.0 and read back as 12500.0 × 0.001.
		if (ConfigRegistry.getConfig("General").getBoolean("network_ms_timestamp", false)) {
			// transmit timestamp multiplied by 1000
			timestampScale = 1000;
			timestampInverseScale = 1 / timestampScale;
		}
		else {
			// transmit timestamp unscaled
			timestampScale = 1;
			timestampInverseScale = 1;
		}
	}

	protected TimestampedPosition position;

	protected PositionPayload() {
	}

	protected PositionPayload(final UUID uuid, final TimestampedPosition position) {
		super(uuid);
		this.position = position;
	}

	public final TimestampedPosition getPosition() {
		return position;
	}

	@Override
	protected final int contentHash() {
		// Hashes only the timestamp, folding the high and low 32 bits of its raw bit pattern with
		// xor. A null position hashes like timestamp 0.0.
		long hash = Double.doubleToRawLongBits(position != null ? position.timestamp : 0.0);
		return (int) (hash ^ (hash >>> 32));
	}

	protected static final void readTimestamp(final ByteBuffer buf, final TimestampedPosition position) {
		position.timestamp = buf.getDouble() * timestampInverseScale;
	}

	protected static final void writeTimestamp(final ByteBuffer buf, final TimestampedPosition position) {
		buf.putDouble(position.timestamp * timestampScale);
	}
}
