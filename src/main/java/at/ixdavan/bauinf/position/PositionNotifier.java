package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ObserverList;

import org.apache.log4j.Logger;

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
    private static final Logger LOG = Logger.getLogger(PositionNotifier.class);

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

    /**
     * Called when the source stopped; listeners have no stop callback, so the stop is only logged.
     */
    public void notifyStopped()
    {
        LOG.debug("position source stopped, " + size() + " listeners attached");
    }

}
