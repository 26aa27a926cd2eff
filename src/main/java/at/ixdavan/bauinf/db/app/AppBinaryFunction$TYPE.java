package at.ixdavan.bauinf.db.app;

/**
 * Each constant's number must equal the id of its row in app_binary_functions, since getFunction
 * and getType match on it.
 */
public enum AppBinaryFunction$TYPE {
    // the id in the database is bound with the field idInDatabase
    APP_ICON_29x29(0),
    APP_ICON_36x36(1),
    APP_ICON_40x40(2),
    APP_ICON_48x48(3),
    APP_ICON_58x58(4),
    APP_ICON_60x60(5),
    APP_ICON_72x72(6),
    APP_ICON_76x76(7),
    APP_ICON_80x80(8),
    APP_ICON_96x96(9),
    APP_ICON_120x120(10),
    APP_ICON_144x144(11),
    APP_ICON_152x152(12),
    APP_ICON_512x512(13),
    APP_ICON_1024x1024(14),
    SPLASH_SCREEN_IMAGE(15);

    final int idInDatabase;

    private AppBinaryFunction$TYPE(int idInDatabase) {
        this.idInDatabase = idInDatabase;
    }

    /**
     * Returns null when the table has no row with this id.
     */
    public AppBinaryFunction getFunction() {
        return AppBinaryFunction.findById(idInDatabase);
    }

}
