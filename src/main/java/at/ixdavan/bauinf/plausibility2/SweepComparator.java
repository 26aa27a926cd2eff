/*
 * Gives intersection events an order for sorting a sweep forward or backward, breaking each tie by
 * the next criterion.
 */
package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.utils.LineIntersection;

import java.util.Comparator;

/**
 * Orders the events of a sweep along the swept segment: by the fraction of the intersection point,
 * or of the overlap start. At the same place a point event comes before an overlap; events on
 * different edges never compare equal.
 */
class SweepComparator implements Comparator<LineIntersection>
{
    private final boolean ascending;

    SweepComparator(boolean ascending)
    {
        this.ascending = ascending;
    }

    @Override
    public int compare(LineIntersection a, LineIntersection b)
    {
        if (a == b) return 0;
        int result = Double.compare(position(a), position(b));
        // false sorts before true, so a point event comes before an overlap at the same position.
        if (result == 0) result = Boolean.compare(a.isOverlap(), b.isOverlap());
        // Among points at the same place, the fraction on the other edge decides.
        if (result == 0 && !a.isOverlap() && !b.isOverlap())
            result = Double.compare(a.getSecondFraction(), b.getSecondFraction());
        if (result == 0)
            result = Integer.compare(System.identityHashCode(a.getSecond()), System.identityHashCode(b.getSecond()));
        // Descending negates every tie-break as well, so overlaps then come before points at the
        // same place.
        return ascending ? result : -result;
    }

    private static double position(LineIntersection e)
    {
        return e.getPoint() != null ? e.getFraction() : e.getOverlapStart();
    }
}
