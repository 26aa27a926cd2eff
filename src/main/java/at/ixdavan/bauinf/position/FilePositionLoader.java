/*
 * Loads positions from a file and prepares them for playback. The file is read with a
 * FilePositionListener as consumer, and its entries drive a new Player. A FilePlayerListener
 * removes and stops the source when playback finishes. If reading fails or yields no entries, the
 * player and the position source stay null, and both getters return null. Nothing here adds the
 * source to the manager; the manager is kept only so the source can be removed at the end.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.io.PositionFile;
import at.ixdavan.bauinf.player.PlayEntry;
import at.ixdavan.bauinf.player.Player;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public class FilePositionLoader
{
    public final static String
            POSITIONS_FROM_FILE_PREFIX = "positions from file: ";

    private final static Logger
            LOGGER = Logger.getLogger(FilePositionLoader.class);

    /**
     * Shared with both listeners through the owner reference; it stays null unless loading
     * succeeds.
     */
    FilePositionListener positionSource = null;

    Player player = null;

    final File file;

    final PositionSourceManager manager;

    public FilePositionLoader(
            final File file, final PositionSourceManager manager)
    {
        this.file = file;
        this.manager = manager;

        final FilePositionListener listener
                = new FilePositionListener(this);

        final PositionFile positionFile
                = PositionFile.openForReading(file, listener);

        if (positionFile != null && positionFile.getPositions().size() > 0)
        {
            final List<PlayEntry> list = positionFile.getPositions();
            player = new Player(list);
            player.addListener(new FilePlayerListener(this));
            // Set last, so the source is exposed only once its player exists.
            positionSource = listener;
        }
        else
        {
            LOGGER.error("file was empty or position reading failed: " + file);
        }
    }

    public PositionProvider getPositionSource()
    {
        return positionSource;
    }

    public Player getPlayer()
    {
        return player;
    }
}
