/*
 * Lists the user_list_entry columns with their types; the three ITEM_REF columns hold references
 * to rows of other tables.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Table;

/**
 * Columns of the user_list_entry table; ID is the key column given to TABLE in UserListEntry.
 */
enum UserListEntryColumn implements Column {
    // table columns
    ID(Column.Type.INTEGER),
    USER_LIST_ID(Column.Type.ITEM_REF),
    SCREEN_ELEMENT_ID(Column.Type.ITEM_REF),
    ELEMENT_PLACEMENT_ID(Column.Type.ITEM_REF),
    RANK(Column.Type.INTEGER),
    ;

    private final Column.Type type;

    private UserListEntryColumn(Column.Type type) {
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }

    /**
     * Returns null rather than a table for every column.
     */
    @Override
    public Table getTable() {
        return null;
    }
}
