/*
 * Value key for one tile: two queries are equal when x and y both match, and equal queries share a
 * hash code.
 */
package com.beltavio.db.query;

/**
 * Asks for one map tile, given by its column x and row y.
 */
public class TileQuery {

	private final int x;

	private final int y;

	public TileQuery(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public int hashCode() {
		// Example: (1, 2) hashes to 33, as does (0, 33); equals still tells them apart.
		return 31 * x + y;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof also rejects null, so equals(null) returns false.
		if (!(obj instanceof TileQuery)) {
			return false;
		}
		final TileQuery other = (TileQuery) obj;
		return x == other.x && y == other.y;
	}

	@Override
	public String toString() {
		return "x=" + x + ", y=" + y;
	}
}
