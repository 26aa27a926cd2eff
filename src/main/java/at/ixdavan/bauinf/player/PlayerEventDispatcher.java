package at.ixdavan.bauinf.player;

import at.ixdavan.bauinf.utils.ObserverNotifier;

/**
 * Forwards player events to the matching listener callback.
 */
class PlayerEventDispatcher implements ObserverNotifier<PlayerListener>
{

    final Player player;

    PlayerEventDispatcher(final Player player){
        this.player = player;
    }

    /**
     * Expects exactly one parameter, a Player.Event; the listener list passes it along from
     * dispatch calls.
     */
    @Override
    public void dispatch(final PlayerListener listener, final Object... params)
    {
        assert(params.length == 1);
        final Player.Event evt = (Player.Event) params[0];
                switch (evt)
                {
                    case STARTED:
                        listener.onStart(player);
                        break;
                    case PAUSED:
                        listener.onPause(player);
                        break;
                    case CONTINUED:
                        listener.onContinue(player);
                        break;
                    case FINISHED:
                        listener.onFinish(player);
                        break;
                    default:
                        // Reached only if a constant is added to Player.Event without a matching
                        // case here.
                        throw new IllegalArgumentException("unknown event: " + params[0]);
                }
    }
}
