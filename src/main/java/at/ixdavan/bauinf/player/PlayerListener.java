/*
 * Callbacks for a player's start, pause, continue and finish events.
 */
package at.ixdavan.bauinf.player;

public interface PlayerListener
{
    void onStart(Player player);

    void onPause(Player player);

    void onContinue(Player player);

    void onFinish(Player player);

}
