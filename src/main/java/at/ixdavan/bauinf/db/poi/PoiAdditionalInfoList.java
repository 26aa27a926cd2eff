/*
 * Maps a POI to its additional infos through PoiAdditionalInfo relation rows: loading, value
 * extraction and relation creation are supplied to PoiRelationList, and isComplete adds removal of
 * infos that lose their last POI reference.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.POI;

import java.util.ArrayList;
import java.util.List;

public class PoiAdditionalInfoList extends PoiRelationList<AdditionalInfo, PoiAdditionalInfo> {

    public PoiAdditionalInfoList(POI poi) {
        super(poi);
    }

    @Override
    protected final List<PoiAdditionalInfo> loadItems(POI poi) {
        return PoiAdditionalInfo.findByPoi(poi);
    }

    @Override
    protected final AdditionalInfo toValue(PoiAdditionalInfo relation) {
        return relation.getAdditionalInfo();
    }

    @Override
    protected final PoiAdditionalInfo createItem(POI poi, AdditionalInfo value) {
        return new PoiAdditionalInfo(poi, value);
    }

    /**
     * With delete true, the values of the current relations are collected before super.delete()
     * runs; after a successful delete, each collected info that no PoiAdditionalInfo row refers to
     * any more is deleted as well, and the result is true only if all of those deletions succeed.
     * With delete false only the super.delete() result is returned.
     */
    public synchronized boolean isComplete(boolean delete) {
        final List<AdditionalInfo> removedItems = delete ? super.purgeRemoved() : new ArrayList<AdditionalInfo>();

        boolean ret = super.delete();
        if (ret && delete) {
            //deletes additional infos which are no longer referenced by any POI:
            boolean complete = true;
            for (AdditionalInfo additionalInfo : removedItems) {
                if (PoiAdditionalInfo.findByAdditionalInfo(additionalInfo).isEmpty()) {
                    boolean additionalInfoDeleted = additionalInfo.delete();
                    complete = complete && additionalInfoDeleted;
                }
            }
            return complete;
        }
        return ret;
    }

}
