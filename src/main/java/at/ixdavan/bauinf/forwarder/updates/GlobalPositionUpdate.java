package at.ixdavan.bauinf.forwarder.updates;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.nio.ByteBuffer;
import java.util.UUID;

public class GlobalPositionUpdate extends PositionPayload {
	/**
	 * 8-byte timestamp plus three 8-byte doubles, 32 bytes in all.
	 */
	private static final int PAYLOAD_SIZE =
			TIMESTAMP_SIZE + GEO_POSITION_SIZE;

	/**
	 * Creates an empty instance for deserialization.
	 */
	public GlobalPositionUpdate() {
	}

	/**
	 * Creates a new position update with the given timestamped position
	 *
	 * @param sourceId
	 *            the UUID of the source
	 * @param position
	 *            the position to send
	 */
	public GlobalPositionUpdate( UUID sourceId, TimestampedPosition position ) {
		super( sourceId, position );
		assert (position.hasGlobal());
	}

	/**
	 * Creates a new position update from the given {@link UtmCoordinate}.
	 *
	 * @param sourceId
	 *            the UUID of the source
	 * @param timestamp
	 *            the timestamp of the position
	 * @param position
	 *            the position to send
	 */
	public GlobalPositionUpdate( UUID sourceId, double timestamp, UtmCoordinate position ) {
		// The local coordinates are placeholders; only the global part is sent.
		super( sourceId, new TimestampedPosition( timestamp, 0, 0, 0 ) );

		if( !position.hasAltitude() ) {
			position = new UtmCoordinate( position );
			// NaN marks a missing altitude; a copy is changed so the caller's coordinate is left
			// alone.
			position.setAltitude( Double.NaN );
		}
		this.getPosition().setGlobal( position );
	}

	/**
	 * Returns the received global position.
	 *
	 * @return the received global position
	 */
	public UtmCoordinate getLocation() {
		UtmCoordinate location = this.getPosition().getGlobal();
		// Turns the NaN marker back into "no altitude" on a copy, so callers never see NaN.
		if( Double.isNaN( location.getAltitude() ) ) {
			location = new UtmCoordinate( location );
			location.clearAltitude();
		}

		return location;
	}

	/**
	 * Returns the timestamp of the position update.
	 *
	 * @return the timestamp
	 */
	public double getTimestamp() {
		return this.getPosition().timestamp;
	}

	@Override
	public int getPayloadLength() {
		return PAYLOAD_SIZE;
	}

	@Override
	public void readPayload( ByteBuffer buffer ) {
		this.position = new TimestampedPosition();

		// read timestamp and set it in the position object
		readTimestamp( buffer, this.position );

		UtmCoordinate global = readPosition( buffer );
		if( !global.hasAltitude() ) {
			// NaN marks the missing altitude, as in the constructor
			global.setAltitude( Double.NaN );
		}
		this.position.setGlobal( global );
	}

	@Override
	public ByteBuffer writePayload( ByteBuffer buffer ) {
		writeTimestamp( buffer, this.position );
		// Only latitude, longitude and altitude are written; the local coordinates are not sent.
		writePosition( buffer, this.position.getGlobal() );
		return buffer;
	}

	@Override
	protected boolean matches( DataUpdate other ) {
		if( other instanceof GlobalPositionUpdate ) {
			GlobalPositionUpdate pos = (GlobalPositionUpdate) other;
			// The timestamp is compared first; coordinates are only checked when the times match
			// exactly.
			boolean equal = (this.position.timestamp == pos.position.timestamp);
			if( equal ) {
				UtmCoordinate otherLocation = pos.getLocation();
				UtmCoordinate location = this.getLocation();

				equal = equal && UtmCoordinate.hasSameLatLon( location, otherLocation );
				equal = equal && UtmCoordinate.hasSameAltitude( location, otherLocation );
			}
			return equal;
		}

		return false;
	}

	@Override
	public String toString() {
		String s = "from " + getUuid() + ": "
				+ this.position.timestamp + " lat/lon ";
		return s + this.position.getGlobalLatitude()
				+ "/" + this.position.getGlobalLongitude();
	}
}
