package at.ixdavan.bauinf.db.version;

/**
 * A POI's element placement.
 */
class PlacementInfo {

    /**
     * placement ID
     */
    final int placementId;

    /**
     * <code>true</code> if placement has a polygon assigned
     */
    final boolean hasArea;

    /**
     * Constructor.
     *
     * @param placementId placement id
     * @param hasArea     <code>true</code> if placement has polygon
     */
    PlacementInfo(int placementId, boolean hasArea) {
        // Immutable value pair; placementId refers to an element_placement row.
        this.placementId = placementId;
        this.hasArea = hasArea;
    }
}
