/*
 * Queued counterpart of direct notification. post wraps the owner and position in one
 * QueuedPositionEvent and enqueues it. QueuedPositionInvoker later unpacks that event for each
 * PositionListener.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ObserverAdapter;
import at.ixdavan.bauinf.utils.ObserverList;

/**
 * observer queue of {@link PositionListener}
 * directs to {@link QueuedPositionInvoker}
 */
public class PositionEventQueue
        extends ObserverAdapter<QueuedPositionEvent, PositionListener>
{
    public PositionEventQueue()
    {
        super(new ObserverList<PositionListener>(new QueuedPositionInvoker()));
    }

    public static PositionEventQueue create()
    {
        // The cast requires setName to return an object of this class, such as this same instance.
        return (PositionEventQueue)
                new PositionEventQueue().setName("position event queue");
    }

    public void post(TrackOwner owner, TimestampedPosition position)
    {
        super.enqueue(new QueuedPositionEvent(owner, position));
    }
}
