package at.ixdavan.bauinf.db.poi;

public enum PoiActionType$TYPE {
    /**
     * These numbers must equal the IDs in poi_actions, or getActionType finds a different row or
     * null.
     */
    ACTIVE(0), PASSIVE(1); // ids of the matching rows in poi_actions

    private final int idInDatabase;

    PoiActionType$TYPE(int idInDatabase) {
        this.idInDatabase = idInDatabase;
    }

    public PoiActionType getActionType() {
        return PoiActionType.findById(idInDatabase);
    }
}
