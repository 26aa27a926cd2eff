/*
 * Interface for changing a modifiable track. Each method takes the track to update first, then a
 * new scale, a new reference transform or a new position.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

public interface PositionTrackUpdater
{
    void updateScale(final ModifiablePositionTrack track, final double scale);

    void updateReference(final ModifiablePositionTrack track,
                         final CoordinateTransform reference);

    void updatePosition(
            final ModifiablePositionTrack track, final TimestampedPosition data);
}
