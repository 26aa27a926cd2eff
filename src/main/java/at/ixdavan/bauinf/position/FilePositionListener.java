/*
 * Bridges file playback to position consumers. The player hands each record to accept, which casts
 * it to a TimestampedPosition and publishes it. After stop is called, records are silently
 * dropped. The id and the name are both the file prefix followed by the file name.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.player.DataConsumer;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

/**
 * Internal listener implementation for maintaining
 * consumer and PositionSource at same time
 * Stopping the position source stops consuming as well
 */
class FilePositionListener
        extends AbstractPositionSource
        implements DataConsumer
{
    final FilePositionLoader owner;

    private boolean finished = false;

    FilePositionListener(FilePositionLoader owner)
    {
        this.owner = owner;
    }

    @Override
    public String getId()
    {
        return FilePositionLoader.POSITIONS_FROM_FILE_PREFIX
                + owner.file.getName();
    }

    @Override
    public String getName()
    {
        return getId();
    }

    @Override
    public void stop()
    {
        // This only mutes publishing; it does not stop the player that keeps calling accept.
        this.finished = true;
    }

    @Override
    public void accept(final Object dataRecord)
    {
        if (!finished)
        {
            // Any record that is not a TimestampedPosition fails here with a ClassCastException.
            super.publish((TimestampedPosition) dataRecord);
        }
    }
}
