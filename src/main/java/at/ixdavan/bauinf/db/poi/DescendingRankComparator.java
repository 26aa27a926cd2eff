package at.ixdavan.bauinf.db.poi;

import java.util.Comparator;

public class DescendingRankComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareRanks((Ranked)o1, (Ranked)o2);
    }

    /**
     * Sorts the entries "reversed" with descending order by the rank, so entries with a higher rank will be before
     * entries with a lower rank. Entries with the same rank will be treated as equal, their order is undefined.
     *
     * @param a first ranked object
     * @param b second ranked object
     *
     * @return -1 if a has the higher rank, 0 if both ranks are equal, 1 otherwise
     */
    public int compareRanks(Ranked a, Ranked b) {
        final int otherRank = b.getRank();
        final int itemRank = a.getRank();
        // Arguments are swapped against the ascending form, so rank 5 sorts before rank 2.
        return otherRank < itemRank ? -1 : otherRank == itemRank ? 0 : 1;
    }

}
