/*
 * Pairs an area with a segment fraction as one sweep state, and Builder creates one such state per
 * area for a shared fraction. Equality is by area identity plus exact fraction, and hashCode is
 * built the same way, so offsets can be collected in hash sets without duplicates whatever Area's
 * own equals does.
 */
package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.model.ips.Area;

import java.util.HashSet;
import java.util.Set;

/**
 * A sweep state: the area the segment is in and the fraction of the segment (0 start, 1 end) from
 * which the sweep goes on.
 */
class AreaOffset
{
    final Area area;
    final double length;

    AreaOffset(Area area, double length)
    {
        this.area = area;
        this.length = length;
    }

    /** Starts building offsets that share the given fraction. */
    static Builder ofOffset(double length)
    {
        return new Builder(length);
    }

    static class Builder
    {
        private final double length;

        private Builder(double length)
        {
            this.length = length;
        }

        /** One offset per area, all at this fraction. */
        Set<AreaOffset> withAreas(Set<Area> areas)
        {
            Set<AreaOffset> result = new HashSet<>();
            for (Area area : areas)
            {
                // An empty set of areas gives an empty result.
                result.add(new AreaOffset(area, length));
            }
            return result;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AreaOffset)) return false;
        AreaOffset other = (AreaOffset) o;
        // Double.compare treats 0.0 and -0.0 as different and NaN as equal to itself.
        return other.area == area && Double.compare(other.length, length) == 0;
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(area) * 31 + Double.hashCode(length);
    }

    @Override
    public String toString()
    {
        return "AreaOffset[" + area + " @ " + length + "]";
    }
}
