/*
 * Implements every player callback as a no-op, so a subclass overrides only the events it needs.
 */
package at.ixdavan.bauinf.player;

public abstract class PlayerListenerAdapter implements PlayerListener
{

    @Override
    public void onStart(final Player player)
    {
    }

    @Override
    public void onPause(final Player player)
    {
    }

    @Override
    public void onContinue(final Player player)
    {
    }

    @Override
    public void onFinish(final Player player)
    {
    }


}
