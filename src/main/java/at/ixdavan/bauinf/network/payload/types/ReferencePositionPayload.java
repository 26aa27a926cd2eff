/*
 * Uses the TimestampedPositionPayload wire format unchanged. equals also demands a
 * ReferencePositionPayload, so other subclasses with the same position never match.
 */
package at.ixdavan.bauinf.network.payload.types;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

public class ReferencePositionPayload extends TimestampedPositionPayload {

	public ReferencePositionPayload() {
	}

	public ReferencePositionPayload(final TimestampedPosition position) {
		super(position);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ReferencePositionPayload ? super.equals(obj) : false;
	}
}
