package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Column$Type;
import at.ixdavan.bauinf.db.util.Table;

/**
 * The columns of the poi_filestore_functions database table
 */
enum FileFunction$Column implements Column {

    ID(Column$Type.INTEGER),
    LABEL(Column$Type.VARCHAR),
    DESCRIPTION(Column$Type.VARCHAR),
    ONLY_ONCE_PER_POI(Column$Type.BOOLEAN);


    private final Column$Type type;

    FileFunction$Column(Column$Type type) {
        this.type = type;
    }

    @Override
    public Column$Type getType() {
        return type;
    }

    /**
     * Always null; these columns do not refer back to their table.
     */
    @Override
    public Table getTable() {
        return null;
    }
}
