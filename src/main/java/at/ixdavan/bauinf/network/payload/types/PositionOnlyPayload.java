/*
 * Uses the TimestampedPositionPayload wire format unchanged. equals also requires the other object
 * to be a PositionOnlyPayload, rejecting other subclasses.
 */
package at.ixdavan.bauinf.network.payload.types;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

public class PositionOnlyPayload extends TimestampedPositionPayload {

	public PositionOnlyPayload() {
	}

	public PositionOnlyPayload(final TimestampedPosition position) {
		super(position);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof PositionOnlyPayload ? super.equals(obj) : false;
	}
}
