/*
 * Orders positions by timestamp using Double.compare, so 1.5 sorts before 2.0, NaN sorts after
 * every number and -0.0 sorts before 0.0. The raw compare casts both arguments, so any other type
 * throws a ClassCastException.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.util.Comparator;

public final class TimestampComparator
        implements Comparator
{
    @Override
    public int compare(final Object o1, final Object o2)
    {
        final TimestampedPosition position1 = (TimestampedPosition) o1;
        final TimestampedPosition position2 = (TimestampedPosition) o2;
        return compareTimestamps(position1, position2);
    }

    public int compareTimestamps(final TimestampedPosition p1,
                                 final TimestampedPosition p2)
    {
        return Double.compare(p1.timestamp, p2.timestamp);
    }
}
