/*
 * Callback receiving each position together with the track owner that sent it.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

public interface PositionListener
{
    void onPosition(TrackOwner sender,
                    TimestampedPosition position);
}
