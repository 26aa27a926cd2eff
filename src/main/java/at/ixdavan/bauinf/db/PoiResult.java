/*
 * Pairs a POI with a match count and a text; equality and hash code follow the POI alone.
 */
package at.ixdavan.bauinf.db;

/**
 * One hit of {@link CadmsDB#searchPois(QueryFilter)}: the POI, how many of the search terms it
 * matched (its interest) and the matched texts. Result lists merge hits in place, so the fields
 * stay open.
 */
public class PoiResult {

    public POI poi;

    public int count;

    public String poiName;

    /**
     * interest is stored in count and searchTerm in poiName, which is what toString prints.
     */
    public PoiResult(POI poi, int interest, String searchTerm) {
        this.poi = poi;
        this.count = interest;
        this.poiName = searchTerm;
    }

    public POI getPoi() {
        return poi;
    }

    public int getInterest() {
        return count;
    }

    /**
     * Hits are the same when they name the same POI, so result lists of several searches can be
     * intersected.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PoiResult)) {
            return false;
        }
        POI other = ((PoiResult) obj).poi;
        return poi == null ? other == null : poi.equals(other);
    }

    @Override
    public int hashCode() {
        // Hashes the POI id rather than the POI itself; a POI with a null id hashes to 0, as does
        // a null POI.
        return poi == null || poi.getId() == null ? 0 : poi.getId().hashCode();
    }

    @Override
    public String toString() {
        // For example, count 3 and name "Hall" print as "(3) Hall".
        return "(" + count + ") " + poiName;
    }
}
