/*
 * Pairs a captured position with its provider and the interception that held it, so that release
 * can later hand it to the sink unchanged.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

public class PendingPosition {
	final PipeInterception owner;
	public final TrackOwner provider;
	public final TimestampedPosition position;
	public PendingPosition(PipeInterception owner, TrackOwner provider, TimestampedPosition position) {
		this.owner = owner;
		this.provider = provider;
		this.position = position;
	}
	
	@Override
	public String toString() {
		return position.toString();
	}
}
