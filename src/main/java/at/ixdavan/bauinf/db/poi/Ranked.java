package at.ixdavan.bauinf.db.poi;

/**
 * Implemented by database entries which can be sorted by their rank.
 *
 * @see AscendingRankComparator
 * @see DescendingRankComparator
 */
public interface Ranked {

    /**
     * Rank given to entries without an explicit rank.
     */
    int DEFAULT_RANK = 0;

    int getRank();

    /**
     * Shared stateless comparators; raw types, so sorting non-Ranked objects fails with
     * ClassCastException.
     */
    public static final AscendingRankComparator ASCENDING = new AscendingRankComparator();

    public static final DescendingRankComparator DESCENDING = new DescendingRankComparator();

}
