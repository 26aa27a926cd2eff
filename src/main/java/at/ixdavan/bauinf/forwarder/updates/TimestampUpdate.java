package at.ixdavan.bauinf.forwarder.updates;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The sole purpose of this class is to create timestamps on other devices.
 */
public class TimestampUpdate extends DataUpdate {
	/** a UUID with all bits set */
	public static final UUID MAX_UUID = new UUID( -1, -1 );

	/**
	 * Set on construction and replaced by readPayload when an update is deserialized.
	 */
	private long timestamp = System.currentTimeMillis();

	/**
	 * Creates a new instance with the timestamp set to the current time.
	 */
	public TimestampUpdate() {
	}

	/**
	 * Invoking this constructor sets the timestamp to the current time.
	 *
	 * @param sourceId
	 *            the UUID of the source
	 */
	public TimestampUpdate( UUID sourceId ) {
		super( sourceId );
	}

	@Override
	protected int getPayloadLength() {
		return TIMESTAMP_SIZE;
	}

	@Override
	protected boolean matches( DataUpdate other ) {
		// Two updates are equal only if they hold the same millisecond timestamp, on top of the
		// same UUID.
		return (other instanceof TimestampUpdate
				&& this.timestamp == ((TimestampUpdate) other).timestamp);
	}

	@Override
	protected int contentHash() {
		// Folds the 64-bit timestamp into 32 bits, as Long.hashCode does.
		return (int) (this.timestamp ^ (this.timestamp >>> 32));
	}

	@Override
	protected void readPayload( ByteBuffer buffer ) {
		this.timestamp = buffer.getLong();
	}

	@Override
	protected ByteBuffer writePayload( ByteBuffer buffer ) {
		buffer.putLong( this.timestamp );
		return buffer;
	}
}
