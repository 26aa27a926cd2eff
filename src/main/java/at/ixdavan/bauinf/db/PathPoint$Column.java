package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Column$Type;
import at.ixdavan.bauinf.db.util.Table;

/**
 * Columns of the path_points table; each reference column names the table it points to.
 */
enum PathPoint$Column implements Column {

    ID(Column$Type.INTEGER, null),
    /**
     * Refers to a row of the path table; the other columns refer to nothing.
     */
    PATH_ID(Column$Type.ITEM_REF, Path.table),

    LATITUDE(Column$Type.DOUBLE, null),
    LONGITUDE(Column$Type.DOUBLE, null),
    ALTITUDE(Column$Type.DOUBLE, null),

    LOCAL_X(Column$Type.DOUBLE, null),
    LOCAL_Y(Column$Type.DOUBLE, null),
    LOCAL_Z(Column$Type.DOUBLE, null),

    RANK(Column$Type.INTEGER, null),

    ;

    private final Column$Type type;
    private final Table referenceTarget;

    private PathPoint$Column(Column$Type type, Table target) {
        this.type = type;
        this.referenceTarget = target;
    }

    @Override
    public Column$Type getType() {
        return type;
    }

    @Override
    public Table getTable() {
        return referenceTarget;
    }
}
