/*
 * Delivers one queued event to a PositionListener, passing the stored target and position on to
 * onPosition.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.utils.ObserverNotifier;

/**
 * Invoke handlers for information stored in {@link QueuedPositionEvent}
 */
class QueuedPositionInvoker
        implements ObserverNotifier<PositionListener>
{
    @Override
    public void dispatch(PositionListener observer, Object... params)
    {
        // Only the first parameter is read, and it must be a QueuedPositionEvent.
        QueuedPositionEvent queued
                = (QueuedPositionEvent) params[0];
        observer.onPosition(queued.target, queued.position);
    }
}
