/*
 * Lists the action entries of one POI; the items come from PoiActionEntry.findByPoi for the POI
 * given to the constructor.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.POI;

import java.util.List;

public class PoiActionEntryList extends PoiRelatedItemList<PoiActionEntry> {

    public PoiActionEntryList(POI poi) {
        super(poi);
    }

    @Override
    protected List<PoiActionEntry> loadItems(POI poi) {
        return PoiActionEntry.findByPoi(poi);
    }
}
