/*
 * Deletes an entity's row by ID, but only when no referencing table listed for its table holds
 * that ID in its referencing column.
 */
package com.beltavio.db.statement;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.ColumnReference;
import at.ixdavan.bauinf.db.util.Table;

import com.beltavio.db.jdbc.Entity;
import com.beltavio.db.jdbc.StatementSource;

import java.sql.SQLException;

public class EntityDeleter extends ParameterizedStatement {

    private final Entity entity;

    private final Table table;

    private EntityDeleter(StatementSource connection, Entity entity) {
        super(connection);
        this.entity = entity;
        this.table = entity.getTable();
    }

    public static boolean deleteEntity(StatementSource connection, Entity entity) throws SQLException {
        // An entity without an ID returns true without any database access. Otherwise the result
        // tells whether the delete ran.
        final boolean isNull = entity.getId() == null;
        return !isNull ? new EntityDeleter(connection, entity).deleteIfUnreferenced() : isNull;
    }

    private boolean deleteIfUnreferenced() throws SQLException {
        boolean deleted = false;
        if (!hasReferences()) {
            deleteRows();
            // Set once the DELETE has run, even if it matched no row, because the row count from
            // deleteRows is ignored.
            deleted = true;
        }
        return deleted;
    }

    private boolean hasReferences() {
        for (ColumnReference ref : table.getReferences()) {
            final Table referenceTable = ref.getTable();
            final Column referenceColumn = ref.getColumn();
            final Integer id = entity.getId();
            final int count = CountQuery.countRowsWhere(connection, referenceTable, referenceColumn, id);
            // Stops at the first referencing table with a match, so later tables are not queried.
            if (count > 0)
                return true;
        }
        return false;
    }

    private int deleteRows() throws SQLException {
        try {
            final String sql = "DELETE FROM " + table.getName() + " WHERE " + table.getIdColumn() + " = ?";
            super.prepare(sql);
            super.setParameter(1, entity.getId());
            return super.executeUpdate();
        }
        finally {
            super.closeStatement();
        }
    }
}
