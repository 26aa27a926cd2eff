package at.ixdavan.bauinf.db.poi;

/**
 * dbVal is the integer stored in the type column.
 */
public enum ElementPlacement$Type {
    POSITION(0),
    ACTIVITY(1);

    final int dbVal;

    private ElementPlacement$Type(int dbVal) {
        this.dbVal = dbVal;
    }

    /**
     * Throws for any value without a matching constant, for example 2.
     */
    public static ElementPlacement$Type fromDbVal(int dbVal) {
        for (ElementPlacement$Type type : values()) {
            if (type.dbVal == dbVal) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown database key: " + dbVal);
    }

}
