/*
 * Handles the end of file playback. When the player created by the owning loader finishes, that
 * loader's position source is removed from the manager and stopped. A finish reported by any other
 * player instance is only logged as a warning.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.player.Player;
import at.ixdavan.bauinf.player.PlayerListenerAdapter;

import org.apache.log4j.Logger;

class FilePlayerListener
        extends PlayerListenerAdapter
{
    final FilePositionLoader owner;

    private final Logger
            logger = Logger.getLogger(FilePlayerListener.class);

    FilePlayerListener(FilePositionLoader owner)
    {
        this.owner = owner;
    }


    @Override
    public void onFinish(final Player player)
    {
        // remove position source when finished
        if (owner.player == player)
        {
            // The player check is by identity, so only the exact instance stored in the loader
            // triggers removal and stop.
            owner.manager.removeProvider(owner.positionSource);
            owner.positionSource.stop();
        }
        else
        {
            logger.warn("unknown player instance finished: " + player
                    + " (known: " + owner.player + ")");
        }
    }
}
