package at.ixdavan.bauinf.forwarder.updates;

import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * <p>
 * This class describes a data update that is sent over the network.
 * </p>
 *
 * <p>
 * All subclasses must implement an empty constructor, used to generate the
 * instance before the data is read from the {@link ByteBuffer}.
 * </p>
 *
 * <p>
 * Each {@link DataUpdate} includes a {@link UUID} that identifies the source
 * of the data. This needs to be passed to the constructor.
 * </p>
 */
public abstract class DataUpdate {
	/**
	 * Lengths are in bytes; for example a UTM position takes 3 * 8 + 2 = 26 bytes.
	 */
	public static final int NONE = 0x0;
	/** length of the UUID in bytes */
	protected static final int UUID_SIZE = 2 * 8;
	/** number of bytes to encode a position */
	protected static final int POSITION_SIZE = Double.SIZE / 8 * 3;
	/** number of bytes to encode a UTM-encoded position */
	protected static final int UTM_POSITION_SIZE = POSITION_SIZE + Byte.SIZE / 8 * 2;
	/** number of bytes to encode a global position */
	protected static final int GEO_POSITION_SIZE = Double.SIZE / 8 * 3;

	/** length of the timestamp in bytes */
	protected static final int TIMESTAMP_SIZE = Long.SIZE / 8;
	/** length of the header: source UUID */
	private static final int HEADER_SIZE =  UUID_SIZE;

	private UUID uuid;

	/**
	 * Creates a new context event without unique identifier. This constructor
	 * must be implemented in every subclass so a new instance can be created
	 * before deserialization.
	 */
	protected DataUpdate() {
	}

	/**
	 * Creates a new instance with the given source id.
	 *
	 * @param uuid
	 *            the unique id of the source
	 */
	protected DataUpdate( UUID uuid ) {
		this.uuid = uuid;
	}

	/**
	 * Returns the unique id of the data update.
	 *
	 * @return the unique id
	 */
	public final UUID getUuid() {
		return this.uuid;
	}

	/**
	 * Call this function if you add fields to a subclass that are not required
	 * to deserialize the package. The already implemented length functions are
	 * still applicable and you just need to add the value returned from this
	 * function.
	 *
	 * @return the number of bytes for any extra datafields
	 */
	public int getExtraLength() {
		return 0;
	}


	/**
	 * Returns <code>true</code> if the contents (including the source id) match
	 * the other context.
	 */
	@SuppressWarnings("null")
	@Override
	public final boolean equals( Object obj ) {
		boolean equal = false;
		if( obj instanceof DataUpdate ){
			DataUpdate other = (DataUpdate) obj;
			// The uuid of an instance made with the empty constructor stays null until it is
			// deserialized, so calling equals first throws a NullPointerException.
			if(this.uuid.equals( other.uuid ) && this.matches( other )) {
				equal = true;
			}
		}

		return equal;
	}

	/**
	 * Returns the hash code of this instance.
	 */
	@Override
	public final int hashCode() {
		// Combining the uuid hash with the content hash keeps equal updates hashing the same, as
		// the history queue needs.
		return this.uuid.hashCode() ^ this.contentHash();
	}

	/**
	 * Writes the data into the buffer. The buffer must have sufficient space
	 * left.
	 *
	 * @param buffer
	 *            the {@link ByteBuffer} to write to
	 * @return the {@link ByteBuffer} that is passed to this method
	 *
	 * @throws IllegalStateException
	 *             if this instance has not been created by passing a UUID
	 */
	public final ByteBuffer serialize( ByteBuffer buffer ) {
		if( this.uuid == null ) {
			throw new IllegalStateException(
				"Cannot serialize to buffer: This instance has not been created by passing a UUID" );
		}

		// Field order here must match deserialize: UUID first, then the subclass payload.
		writeUuid( buffer, this.uuid );
		return writePayload( buffer );
	}

	/**
	 * Reads the data from the buffer.
	 *
	 * @param buffer
	 *            the {@link ByteBuffer} to read from
	 */
	public final void deserialize( ByteBuffer buffer ) {
		uuid = readUuid( buffer );
		readPayload( buffer );
	}

	/**
	 * Returns the full length of the datapacket from the source uuid to the
	 * end of the packet.
	 */
	public final int getSerializedLength() {
		return HEADER_SIZE + getPayloadLength();
	}

	/**
	 * Reads a 128bit UUID from the buffer and returns the object.
	 *
	 * @param buffer
	 *            the {@link ByteBuffer} to read from
	 * @return the UUID that was read from the buffer
	 */
	protected static UUID readUuid( ByteBuffer buffer ) {
		// Most significant half first, the same order as writeUuid.
		long msb = buffer.getLong();
		long lsb = buffer.getLong();

		return new UUID( msb, lsb );
	}

	/**
	 * Writes the UUID into the buffer.
	 *
	 * @param buffer
	 *            the {@link ByteBuffer} to write to
	 * @param uuid
	 *            the UUID to write
	 */
	protected static void writeUuid( ByteBuffer buffer, UUID uuid ) {
		buffer.putLong( uuid.getMostSignificantBits() );
		buffer.putLong( uuid.getLeastSignificantBits() );
	}

	/**
	 * Writes latitude, longitude and altitude of the {@link UtmCoordinate}
	 * into the buffer.
	 */
	protected static void writePosition( ByteBuffer buffer, UtmCoordinate pos ) {
		buffer.putDouble( pos.getLatitude() );
		buffer.putDouble( pos.getLongitude() );
		// A missing altitude is written as NaN, and readPosition turns NaN back into "no
		// altitude".
		buffer.putDouble( pos.hasAltitude() ? pos.getAltitude() : Double.NaN );
	}

	/**
	 * Reads a global coordinate from the buffer.
	 */
	protected static UtmCoordinate readPosition( ByteBuffer buffer ) {
		double latitude = buffer.getDouble();
		double longitude = buffer.getDouble();
		double altitude = buffer.getDouble();
		UtmCoordinate coord = new UtmCoordinate( latitude, longitude );
		if( !Double.isNaN( altitude ) )
			coord.setAltitude( altitude );

		return coord;
	}

	/**
	 * Writes the UTM components of the {@link UtmCoordinate} into the buffer.
	 */
	protected static void writeGlobalPosition( ByteBuffer buffer, UtmCoordinate pos ) {
		buffer.putDouble( pos.getEasting() );
		buffer.putDouble( pos.getNorthing() );
		// The zone number and the first letter of the band are each sent as one byte; zones up to
		// 127 fit.
		buffer.put( (byte) pos.getZoneNumber() );
		buffer.put( (byte) pos.getZoneLetter().charAt( 0 ) );
		buffer.putDouble( pos.hasAltitude() ? pos.getAltitude() : Double.NaN );
	}

	/**
	 * Reads a global UTM coordinate from the buffer.
	 */
	protected static UtmCoordinate readGlobalPosition( ByteBuffer buffer ) {
		double easting = buffer.getDouble();
		double northing = buffer.getDouble();
		byte zone = buffer.get();
		// A byte read as char is sign-extended, so only ASCII band letters come back intact.
		char bandChar = (char) buffer.get();
		double altitude = buffer.getDouble();

		UtmCoordinate coord = new UtmCoordinate(
				easting, northing, Character.toString( bandChar ), zone );
		if( !Double.isNaN( altitude ) ) {
			coord.setAltitude( altitude );
		}

		return coord;
	}

	/**
	 * Compares the content of this {@link DataUpdate} with another event. This
	 * method is only called if both ids match.
	 *
	 * @param other
	 *            the other context
	 *
	 * @return <code>true</code> if the relevant content matches
	 */
	protected abstract boolean matches( DataUpdate other );

	/**
	 * Calculates the content hash.
	 *
	 * @return the content hash
	 */
	protected abstract int contentHash();

	/**
	 * Reads the payload from the {@link ByteBuffer} to this instance.
	 *
	 * @param buffer
	 *            the buffer to read from
	 */
	protected abstract void readPayload(ByteBuffer buffer);

	/**
	 * Writes the payload from this instance to the {@link ByteBuffer}.
	 *
	 * @param buffer
	 *            the buffer to write to
	 *
	 * @return the buffer itself
	 */
	protected abstract ByteBuffer writePayload(ByteBuffer buffer);

	/**
	 * Returns the length of the payload. This does not include the length of
	 * the UUID.
	 *
	 * @return the length of the payload
	 */
	protected abstract int getPayloadLength();
}
