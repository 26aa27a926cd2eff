package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.ips.Area;

import java.util.Comparator;

/**
 * Compare area nodes by their ID as they represent actually integers rather than
 * a name String.
 * @see java.util.Comparator
 * @see java.util.Collections
 */
class AreaNumberComparator implements Comparator {

    /**
     * Raw Comparator: casting to Area throws ClassCastException for any other element type.
     */
    @Override
    public int compare(Object a, Object b) {
        return compareAreaNumbers((Area) a, (Area) b);
    }

    /**
     * The comparison by the actual number since this is integer data.
     * @param a node 1
     * @param b node 2
     * @return the sign of the integer difference (a - b)
     */
    public int compareAreaNumbers(Area a, Area b){
        int id_a = a.getId().intValue();
        int id_b = b.getId().intValue();
        
        // signum avoids returning the raw difference; a - b can still overflow for ids of opposite
        // sign far apart.
        return (int)Math.signum(id_a - id_b);
    }

}
