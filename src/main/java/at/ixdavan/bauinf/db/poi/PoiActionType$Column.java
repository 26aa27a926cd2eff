package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Column$Type;
import at.ixdavan.bauinf.db.util.Table;

/**
 * Columns of poi_actions; getTable returns null instead of the owning table.
 */
enum PoiActionType$Column implements Column {
    ID(Column$Type.INTEGER), LABEL(Column$Type.VARCHAR), DESCRIPTION(Column$Type.VARCHAR);

    private final Column$Type type;

    PoiActionType$Column(Column$Type type) {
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
