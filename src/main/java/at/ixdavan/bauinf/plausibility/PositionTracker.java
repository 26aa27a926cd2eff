package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.position.TransformationChangeListener;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.GeometryUtils;
import at.ixdavan.bauinf.utils.Vector3D;

/**
 * Helper class to track a (sequence of) positions.
 * It derives an offset and a heading from two pairs of positions and applies them to all later positions.
 */
public class PositionTracker
{
    private TimestampedPosition firstPosition;
    private TimestampedPosition secondPosition;
    private boolean initialized = false;

    /** Internal tracker used to actually filter the positions. */
    private HeadingLocationCorrection tracker = new HeadingLocationCorrection(TransformationChangeListener.ChangeCause.RFID);

    /**
     * The first call stores the given positions.
     * The second call derives the offset and the heading from the stored and the given positions.
     */
    public void initialize(TimestampedPosition first, TimestampedPosition second)
    {
        // Once initialized, further calls are ignored, so the first two calls fix the offset and
        // heading for good.
        if(! initialized)
        {
            // Is first one?
            if(firstPosition == null)
            {
                assert secondPosition == null;

                // Just store.
                firstPosition = first;
                secondPosition = second;
            }
            else
            {
                // Make second position correct.
                Vector3D offset = firstPosition.minus(secondPosition);
                tracker.setOffset(offset);

                // Make second position turn into correct heading.
                double heading = GeometryUtils.toHeading(
                        GeometryUtils.computeRotation(secondPosition, second, firstPosition, first));

                tracker.setHeading(heading);
                tracker.applyGlobalization(secondPosition, null);

                // We are done.
                initialized = true;
            }
        }
    }

    /**
     * Filters a new position and returns the filtered position.
     */
    public TimestampedPosition filter(TimestampedPosition position)
    {
        // filter throws until initialize has been called twice, which is the only path that sets
        // initialized.
        if(! initialized)
            throw new IllegalStateException("Not yet initialized.");

        // Just hand over to our tracker.
        return tracker.applyGlobalization(position, null);
    }

    public boolean isInitialized()
    {
        return initialized;
    }
}
