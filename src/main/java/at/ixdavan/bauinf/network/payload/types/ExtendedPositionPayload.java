/*
 * Uses the TimestampedPositionPayload wire format unchanged. equals also requires the other object
 * to be an ExtendedPositionPayload, so the same position in a sibling class does not match.
 */
package at.ixdavan.bauinf.network.payload.types;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

public class ExtendedPositionPayload extends TimestampedPositionPayload {

	public ExtendedPositionPayload() {
	}

	public ExtendedPositionPayload(final TimestampedPosition position) {
		super(position);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ExtendedPositionPayload ? super.equals(obj) : false;
	}
}
