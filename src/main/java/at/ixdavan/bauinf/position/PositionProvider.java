package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.sensor.ChannelPolicy;

/**
 * {@link TrackOwner} that provides position values.
 */
public interface PositionProvider
        extends TrackOwner
{
    void setReference(CoordinateTransform reference);

    void stop();

    /**
     * Return track associated with this provider
     */
    PositionTrack getTrack();

    boolean isRunning();

    CoordinateTransform getReference();

    ChannelPolicy getSensor();
}
