/*
 * Lists the status entries of one POI, whose items come from PoiStatusEntry.loadEntriesForPoi for
 * the POI passed to the constructor.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.POI;

import java.util.List;

public class PoiStatusEntryList extends PoiRelatedItemList<PoiStatusEntry> {

    public PoiStatusEntryList(POI poi) {
        super(poi);
    }

    @Override
    protected List<PoiStatusEntry> loadItems(POI poi) {
        return PoiStatusEntry.loadEntriesForPoi(poi);
    }

}
