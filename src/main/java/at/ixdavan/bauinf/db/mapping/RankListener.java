/*
 * Notified by PairMapping.setOrderRank with the mapping and its previous rank.
 */
package at.ixdavan.bauinf.db.mapping;

import at.ixdavan.bauinf.db.poi.DatabaseItem;

public interface RankListener<T extends DatabaseItem, S extends DatabaseItem> {

    public void onRankChanged(PairMapping<T, S> mapping, int oldValue);
}
