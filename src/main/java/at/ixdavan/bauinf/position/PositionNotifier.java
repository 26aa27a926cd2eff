package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ObserverList;

/**
 * observer list of {@link PositionListener}
 * <p>
 * To notify clients, the
 * {@link #firePosition(TrackOwner, TimestampedPosition)}
 * method must be called from client code
 */
public class PositionNotifier
        extends ObserverList<PositionListener>
{
    /**
     * The invoker unpacks the two dispatch arguments into onPosition. firePosition must therefore
     * pass the owner first and then the position.
     */
    public PositionNotifier()
    {
        super(new PositionEventInvoker());
    }

    public void firePosition(TrackOwner owner,
                             TimestampedPosition position)
    {
        super.dispatch(owner, position);
    }

}
