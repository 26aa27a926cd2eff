/*
 * Lists the locations of one POI on one screen: relation rows are loaded by POI and
 * ScreenProperties together, and new relations are created with the same ScreenProperties, so
 * every relation this list creates stays within that screen's scope.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import java.util.List;

public class PoiScreenLocationList extends PoiRelationList<Location, PoiScreenLocationRelation> {

    /**
     * Screen scope used both for loading and for creating relations; fixed for the list's
     * lifetime.
     */
    private final ScreenProperties screenProperties;

    public PoiScreenLocationList(POI poi, ScreenProperties screenProperties) {
        super(poi);
        this.screenProperties = screenProperties;
    }

    @Override
    protected final List<PoiScreenLocationRelation> loadItems(POI poi) {
        return PoiScreenLocationRelation.findByPoiAndScreen(poi, screenProperties);
    }

    @Override
    protected final Location toValue(PoiScreenLocationRelation relation) {
        return relation.getLocation();
    }

    @Override
    protected final PoiScreenLocationRelation createItem(POI poi, Location value) {
        return new PoiScreenLocationRelation(poi, value, screenProperties);
    }
}
