/*
 * Delivers a provider event to one handler, passing the owning source manager together with the
 * single provider argument from the listener list.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.utils.ObserverNotifier;

class TrackEventDispatcher implements ObserverNotifier<PositionHandler>
{

    final PositionSourceManager owner;

    TrackEventDispatcher(PositionSourceManager owner)
    {
        this.owner = owner;
    }

    @Override
    public void dispatch(PositionHandler eventListener, Object... args)
    {
        assert (args.length == 1);
        PositionProvider provider = (PositionProvider) args[0];
        eventListener.handle(owner, provider);
    }
}
