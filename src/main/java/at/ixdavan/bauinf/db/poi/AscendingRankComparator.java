package at.ixdavan.bauinf.db.poi;

import java.util.Comparator;

public class AscendingRankComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareRanks((Ranked)o1, (Ranked)o2);
    }

    /**
     * Sorts the entries in ascending order by the rank, so entries with a lower rank will be before entries with a
     * higher rank. Entries with the same rank will be treated as equal, their order is undefined.
     *
     * @param a first ranked object
     * @param b second ranked object
     *
     * @return -1 if a has the lower rank, 0 if both ranks are equal, 1 otherwise
     */
    public int compareRanks(Ranked a, Ranked b) {
        final int itemRank = a.getRank();
        final int otherRank = b.getRank();
        // Explicit comparison avoids the overflow that subtracting the ranks could cause, e.g.
        // MIN_VALUE minus 1.
        return itemRank < otherRank ? -1 : itemRank == otherRank ? 0 : 1;
    }

}
