/*
 * Binds the generic RelatedItemList to POIs: the POI is the primary side, read from and written to
 * each item through getPoi and setPoi.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.mapping.RelatedItemList;

public abstract class PoiRelatedItemList<E extends PoiRelatedItem> extends RelatedItemList<POI, E> {

    public PoiRelatedItemList(POI poi) {
        super(poi);
    }

    @Override
    protected POI getPrimaryOf(PoiRelatedItem item) {
        return item.getPoi();
    }

    @Override
    protected void attachItem(PoiRelatedItem item, POI poi) {
        item.setPoi(poi);
    }

    /**
     * @return the POI linked to this related items list
     */
    protected POI ensureLoaded() {
        return super.getPrimaryItem();
    }
}
