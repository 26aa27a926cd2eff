/*
 * Holds one owner and position pair. The package-private fields are read directly by
 * QueuedPositionInvoker when the queue delivers the event.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

public class QueuedPositionEvent
{
    final TrackOwner target;
    final TimestampedPosition position;

    QueuedPositionEvent(TrackOwner target,
                        TimestampedPosition position)
    {
        this.target = target;
        this.position = position;
    }
}
