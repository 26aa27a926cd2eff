/*
 * Sends a timestamped position reduced to its global UTM coordinate: the scaled timestamp, then
 * the coordinate via the global-position helpers. Local x, y, z are not carried. A decoded
 * position therefore holds only the timestamp and the global coordinate. Two updates match only
 * when the timestamp, UTM and altitude all agree.
 */
package at.ixdavan.bauinf.forwarder.updates;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UtmPositionPayload extends PositionPayload {

	/**
	 * Fixed payload length in bytes, returned by getPayloadLength for every instance.
	 */
	private static final int SIZE = 17 * 2;

	public UtmPositionPayload() {

	}

	public UtmPositionPayload(final UUID uuid, final TimestampedPosition position) {
		super(uuid, position);
		// The position must have a global coordinate. writePayload and toString read it with no
		// null check, and this assert runs only when assertions are enabled.
		assert position.hasGlobal();
	}

	@Override
	public int getPayloadLength() {
		return SIZE;
	}

	@Override
	public void readPayload(final ByteBuffer buf) {
		position = new TimestampedPosition();
		readTimestamp(buf, position);
		final UtmCoordinate global = readGlobalPosition(buf);
		position.setGlobal(global);
	}

	@Override
	public ByteBuffer writePayload(final ByteBuffer buf) {
		writeTimestamp(buf, position);
		writeGlobalPosition(buf, position.getGlobal());
		return buf;
	}

	@Override
	protected boolean matches(final DataUpdate abstractOther) {
		boolean equal = false;
		if (abstractOther instanceof UtmPositionPayload) {
			final UtmPositionPayload other = (UtmPositionPayload) abstractOther;
			// Timestamps are compared exactly first. The UTM and altitude checks run only when
			// they are equal.
			equal = position.timestamp == other.position.timestamp;
			if (equal) {
				final UtmCoordinate otherGlobal = other.position.getGlobal();
				final UtmCoordinate global = position.getGlobal();
				// Each check reuses the running result, so one mismatch keeps equal false.
				equal = equal && UtmCoordinate.hasSameUtm(global, otherGlobal);
				equal = equal && UtmCoordinate.hasSameAltitude(global, otherGlobal);
			}
		}
		return equal;
	}

	@Override
	public String toString() {
		String str = "from " + getUuid() + ": " + position.timestamp + " UTM: ";
		str += position.getGlobal().toUtmString();
		return str;
	}
}
