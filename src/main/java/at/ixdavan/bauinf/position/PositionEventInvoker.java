/*
 * Delivers a position to one PositionListener by unpacking the dispatch parameters. These must be
 * the owner first and the position second.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ObserverNotifier;

class PositionEventInvoker
        implements ObserverNotifier<PositionListener>
{
    @Override
    public void dispatch(PositionListener observer, Object... params)
    {
        // Checked only when assertions are enabled; swapped arguments fail with a
        // ClassCastException instead.
        assert (params.length == 2);
        observer.onPosition(
                (TrackOwner) params[0],
                (TimestampedPosition) params[1]
        );
    }
}
