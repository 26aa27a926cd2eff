/*
 * Label ordered only by its integer rank; the name plays no part in comparison.
 */
package at.ixdavan.bauinf.db;

public class SortableLabel implements Comparable {
	private final String name;
	private final int rank;
	
    @Override
    public int compareTo(Object b){
        return compareRank((SortableLabel)b);
    }
    
    public SortableLabel(String name, int rank){
        super();
        this.name=name;
        this.rank=rank;
    }

    /**
     * @return the rank
     */
    public int getRank() {
        return rank;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    public int compareRank(SortableLabel b){
        return ((rank < b.rank) ? -1 : ((rank == b.rank) ? 0 : 1));
    }
}
