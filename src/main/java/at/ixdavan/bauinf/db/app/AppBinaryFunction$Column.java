package at.ixdavan.bauinf.db.app;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Column$Type;
import at.ixdavan.bauinf.db.util.Table;

/**
 * Columns of app_binary_functions; getTable returns null for every constant.
 */
enum AppBinaryFunction$Column implements Column {
    ID(Column$Type.INTEGER),
    NAME(Column$Type.VARCHAR),
    ONLY_ONCE_PER_APP(Column$Type.BOOLEAN);

    private final Column$Type type;

    AppBinaryFunction$Column(Column$Type type) {
        this.type = type;
    }

    @Override
    public Column$Type getType() {
        return type;
    }

    @Override
    public Table getTable() {
        return null;
    }

}
