/*
 * Serializes a position query to a fixed 35-byte payload and rebuilds it on the receiving side;
 * readPayload and writePayload must keep the same field order. Equality and hashing delegate to
 * the query object.
 */
package at.ixdavan.bauinf.forwarder.updates;

import at.ixdavan.bauinf.utils.ApplicationState;
import at.ixdavan.bauinf.utils.UnsignedBuffers;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.db.query.LatLonTimePositionQuery2d;
import com.beltavio.db.query.LatLonTimePositionQuery2d.SelectionStrategy;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.UUID;

/**
 * Carries a {@link LatLonTimePositionQuery2d} over the network.
 */
public class PositionQueryUpdate extends DataUpdate {
	/**
	 * 4 + 16 + 8 + 4 + 1 + 2 = 35 bytes.
	 */
	private static final int PAYLOAD_SIZE = Integer.SIZE / 8 // query id
			+ Float.SIZE / 8 * 2 * 2 // min, max
			+ Integer.SIZE / 8 * 2   // date from, to
			+ Integer.SIZE / 8       // floor
			+ Byte.SIZE / 8 // selection strategy
			+ Short.SIZE / 8; // maxpts

	private LatLonTimePositionQuery2d query;

	public PositionQueryUpdate() {
	}

	public PositionQueryUpdate( UUID sourceId, LatLonTimePositionQuery2d query ) {
		super( sourceId );
		this.query = query;
	}

	public LatLonTimePositionQuery2d getQuery() {
		return this.query;
	}

	@Override
	public int getPayloadLength() {
		return PAYLOAD_SIZE;
	}

	@Override
	public void readPayload( ByteBuffer buffer ) {
		this.query = new LatLonTimePositionQuery2d( buffer.getInt() );

		// Fields arrive in write order: min latitude, min longitude, then the same for max.
		UtmCoordinate min = new UtmCoordinate( buffer.getFloat(), buffer.getFloat() );
		query.setMinLatLon( min );

		UtmCoordinate max = new UtmCoordinate( buffer.getFloat(), buffer.getFloat() );
		query.setMaxLatLon( max );

		// Times travel as unsigned 32-bit seconds, read into a long (0 to 4294967295) and
		// converted to milliseconds with ApplicationState.toMillis.
		long tempLong = UnsignedBuffers.readUnsignedInt( buffer );
		Date from = new Date( ApplicationState.toMillis( (double) tempLong ) );
		query.setStartTime( from );

		tempLong = UnsignedBuffers.readUnsignedInt( buffer );
		Date to = new Date( ApplicationState.toMillis( (double) tempLong ) );
		query.setEndTime( to );

		query.setFloor( buffer.getInt() );

		// The unsigned byte (0 to 255) is mapped back to a strategy with
		// SelectionStrategy.fromValue.
		short tempShort = UnsignedBuffers.readUnsignedByte( buffer );
		SelectionStrategy selectionStrategy = SelectionStrategy.fromValue( tempShort );
		query.setSelectionStrategy( selectionStrategy );

		// maxPositions comes back in the range 0 to 65535.
		tempLong = UnsignedBuffers.readUnsignedShort( buffer );
		query.setMaxPositions( (int) tempLong );
	}

	@Override
	public ByteBuffer writePayload( ByteBuffer buffer ) {
		buffer.putInt( query.getQueryId() );

		UtmCoordinate min = query.getMinLatLon();
		// Coordinates are narrowed from double to float, so values read back carry only float
		// precision.
		buffer.putFloat( (float) min.getLatitude() );
		buffer.putFloat( (float) min.getLongitude() );

		UtmCoordinate max = query.getMaxLatLon();
		buffer.putFloat( (float) max.getLatitude() );
		buffer.putFloat( (float) max.getLongitude() );

		// Milliseconds go through ApplicationState.toSeconds; the cast to long drops any fraction
		// of a second it returns.
		long tempLong = query.getStartTime().getTime();
		UnsignedBuffers.writeUnsignedInt( buffer, (long) ApplicationState.toSeconds( tempLong ) );

		tempLong = query.getEndTime().getTime();
		UnsignedBuffers.writeUnsignedInt( buffer, (long) ApplicationState.toSeconds( tempLong ) );

		buffer.putInt( query.getFloor() );

		// Strategy value and max positions are written unsigned in one byte and two bytes,
		// matching the reads in readPayload.
		UnsignedBuffers.writeUnsignedByte( buffer, query.getSelectionStrategy().getValue() );
		UnsignedBuffers.writeUnsignedShort( buffer, query.getMaxPositions() );

		return buffer;
	}

	@Override
	protected boolean matches( DataUpdate other ) {
		if( other instanceof PositionQueryUpdate ) {
			return this.query.equals( ((PositionQueryUpdate) other).query );
		}

		return false;
	}

	@Override
	protected int contentHash() {
		return this.query.hashCode();
	}

	@Override
	public String toString() {
		return this.query.toString();
	}
}
