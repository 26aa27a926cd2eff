package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

/**
 * Filters out positions whose z lies outside the half-open range [minZ, maxZ).
 */
public class ZRangeFilter
        extends PositionFilter
{
    private double minZ;

    private double maxZ;

    /**
     * Range filter whose range is set later by subclasses
     * via {@link #setRange(double, double)}.
     */
    protected ZRangeFilter()
    {
    }

    /**
     * Create range filter passing positions whose z lies in [minZ, maxZ)
     * @param minZ lower bound, inclusive
     * @param maxZ upper bound, exclusive
     */
    public ZRangeFilter(final double minZ, final double maxZ)
    {
        setRange(minZ, maxZ);
    }

    /**
     * Example: with range [0, 3), z = 0 passes and z = 3 is filtered. If minZ >= maxZ, every
     * position is filtered.
     */
    @Override
    public boolean isFiltered(final TimestampedPosition position)
    {
        final boolean withinRange = position.z >= minZ
                && position.z < maxZ;
        return !withinRange;
    }

    protected void setRange(final double minZ, final double maxZ)
    {
        this.minZ = minZ;
        this.maxZ = maxZ;
    }

    @Override
    public String toString()
    {
        return "Filter [" + minZ + ", " + maxZ + "]";
    }
}
