package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Column$Type;
import at.ixdavan.bauinf.db.util.Table;

/**
 * Columns of the path table, with the type each value is stored as.
 */
enum Path$Column implements Column {

    ID(Column$Type.INTEGER),

    LABEL(Column$Type.VARCHAR),

    DESCRIPTION(Column$Type.VARCHAR),

    LOCATION_ID(Column$Type.INTEGER),

    CREATED(Column$Type.TIMESTAMP),
    CREATED_FROM(Column$Type.UUID),

    MODIFIED(Column$Type.TIMESTAMP),
    MODIFIED_FROM(Column$Type.UUID),

    DELETED(Column$Type.TIMESTAMP),

    ;

    private final Column$Type type;

    private Path$Column(Column$Type type) {
        this.type = type;
    }

    @Override
    public Column$Type getType() {
        return type;
    }

    @Override
    public Table getTable() {
        // No column here refers to another table.
        return null;
    }
}
