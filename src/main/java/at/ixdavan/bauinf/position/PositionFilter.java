package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter for {@link TimestampedPosition} values.
 */
public abstract class PositionFilter
{
    /**
     * Filter that passes every position. filterList recognises it by identity and skips the
     * per-element check.
     */
    public static PositionFilter PASS_THROUGH = new PositionFilter()
    {
        @Override
        public boolean isFiltered(final TimestampedPosition position)
        {
            return false;
        }
    };

    /**
     * Check whether this position needs to be filtered or not.
     * @param position Position to check
     * @return True if position needs to be filtered, false otherwise.
     */
    public abstract boolean isFiltered(TimestampedPosition position);


    /**
     * Returns a new list with the positions of the given list
     * that are not filtered.
     */
    public final List<TimestampedPosition> filterList(
            final List<TimestampedPosition> list)
    {
        final List<TimestampedPosition> result;
        // Identity check: another filter that never filters still goes through the element loop,
        // with the same result.
        if (this == PASS_THROUGH)
        {
            result = new ArrayList<TimestampedPosition>(list);
        }
        else
        {
            final List<TimestampedPosition> filtered = new ArrayList<TimestampedPosition>();
            for (final TimestampedPosition position : list)
            {
                if (!isFiltered(position))
                {
                    filtered.add(position);
                }
            }
            result = filtered;
        }
        return result;
    }
}
