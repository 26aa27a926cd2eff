/*
 * Sends a tile query as two ints, x then y, and rebuilds it as a new TileQuery from them on
 * receipt. Equality, hashing and toString delegate to the TileQuery.
 */
package at.ixdavan.bauinf.forwarder.updates;

import com.beltavio.db.query.TileQuery;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Carries a tile query over the network.
 */
public class TileQueryUpdate extends DataUpdate {
	/**
	 * Eight bytes: two 4-byte ints.
	 */
	private static final int PAYLOAD_SIZE = Integer.SIZE / 8 * 2;

	private TileQuery tile;

	public TileQueryUpdate() {
	}

	public TileQueryUpdate( UUID uuid, TileQuery tile ) {
		super( uuid );

		this.tile = tile;
	}

	public TileQuery getTile() {
		return this.tile;
	}

	@Override
	protected int getPayloadLength() {
		return PAYLOAD_SIZE;
	}

	@Override
	protected void readPayload( ByteBuffer buffer ) {
		int x = buffer.getInt();
		int y = buffer.getInt();

		this.tile = new TileQuery( x, y );
	}

	@Override
	protected ByteBuffer writePayload( ByteBuffer buffer ) {
		buffer.putInt( this.tile.getX() );
		buffer.putInt( this.tile.getY() );

		return buffer;
	}

	@Override
	protected boolean matches( DataUpdate other ) {
		if( other instanceof TileQueryUpdate ) {
			return this.tile.equals( ((TileQueryUpdate) other).tile );
		}

		return false;
	}

	@Override
	protected int contentHash() {
		return this.tile.hashCode();
	}

	@Override
	public String toString() {
		return this.tile.toString();
	}
}
