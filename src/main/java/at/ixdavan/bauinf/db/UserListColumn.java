/*
 * Lists the columns of the user_lists table with their value types; UserList uses them to build
 * its Table and to name values for RecordSaver, and getTable returns null for each column.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Table;

enum UserListColumn implements Column {
    // table columns
    ID(Column.Type.INTEGER),
    OWNER(Column.Type.UUID),
    LABEL(Column.Type.VARCHAR),
    DESCRIPTION(Column.Type.VARCHAR),
    CREATED(Column.Type.TIMESTAMP),
    MODIFIED(Column.Type.TIMESTAMP),
    ;

    private final Column.Type type;

    private UserListColumn(Column.Type type) {
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public Table getTable() {
        return null;
    }
}
