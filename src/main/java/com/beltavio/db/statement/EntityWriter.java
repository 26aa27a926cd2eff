/*
 * Collects column values for one entity and writes them as a single INSERT or UPDATE through the
 * inherited prepared statement. Callers first set values with setValue and may register reference
 * or excluded columns. save then chooses between update and insert and builds the SQL, which also
 * fills the columns list in parameter order. bindValues walks that list to bind each value, saving
 * first any ITEM_REF value whose column is not registered. save fills columns and puts the ID into
 * values, so a writer carries that state into any later save.
 */
package com.beltavio.db.statement;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Table;

import com.beltavio.db.jdbc.Entity;
import com.beltavio.db.jdbc.JdbcUtil;
import com.beltavio.db.jdbc.StatementSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Allows to store all Entity's fields to the database.
 */
public class EntityWriter extends ParameterizedStatement {

    private static final Logger log = Logger.getLogger(EntityWriter.class);

    private final Entity entity;

    private final Table table;

    private final Map<Column, Object> values = new HashMap<Column, Object>();

    /**
     * ITEM_REF or INTEGER columns whose referenced entities are bound by ID without being saved
     * first.
     */
    private final Set<Column> refColumns = new HashSet<Column>();

    private final Set<Column> excludedColumns = new HashSet<Column>();

    private Integer id = null;

    private final List<Column> columns = new ArrayList<Column>();


    public EntityWriter(StatementSource connection, Entity entity) {
        super(connection);
        this.entity = entity;
        this.table = entity.getTable();
    }

    public void addItemRefColumns(Column ... columns) {
        for (Column col : columns) {
            final Column.Type type = col.getType();
            // ITEM_REF is accepted and INTEGER is accepted with a warning; any other type throws.
            // Columns before the rejected one stay registered.
            if (type != Column.Type.ITEM_REF) {
                if (type != Column.Type.INTEGER)
                    throw new IllegalArgumentException("column " + col + " is of the wrong type: " + type);
                else
                    log.warn("column " + col + " is legacy INTEGER column instead of ITEM_REF");
            }
            refColumns.add(col);
        }
    }

    public void excludeColumns(Column ... columns) {
        for (Column col : columns)
            excludedColumns.add(col);
    }

    /**
     * Registers the given columns via <code>addItemRefColumns()</code>, so that the entities
     * referenced by them are not saved along, and then saves the entity.
     *
     * @param columns the reference <code>Column</code>s
     * @return the ID of the saved entity
     */
    public Integer saveWith(Column ... columns) throws SQLException {
        addItemRefColumns(columns);
        return save();
    }

    /**
     * Stores the entity to the database. Entities referenced by ITEM_REF columns that were not
     * registered via <code>addItemRefColumns()</code> are saved as well.
     * This method inserts a new row if the entity does not exist in the database yet;
     * otherwise it updates the existing row.
     */
    public Integer save() throws SQLException {

        final Integer id = entity.getId();
        // An entity counts as existing only when it has an ID and exactly one row carries it.
        // Otherwise a new ID is drawn from the sequence named by the table's title, and a row is
        // inserted.
        final boolean entityExists = id != null && CountQuery.countRows(connection, entity.getTable(), entity.getId()) == 1;

        int i;
        try {
            final String sql;
            if (entityExists) {
                i = entity.getId();
                sql = buildUpdateSql();
            } else {
                i = JdbcUtil.nextSequenceValue(connection, table.getTitle());
                sql = buildInsertSql();
            }

            super.prepare(sql);
            bindValues(i);

            if (log.isDebugEnabled())
                log.debug(super.toString());
            super.executeUpdate();
        } finally {
            super.closeStatement();
        }

        // Reached only when executeUpdate did not throw, so after a failure getId keeps its
        // previous value.
        this.id = i;
        return this.id;
    }

    public Integer getId() {
        return id;
    }

    private void bindValues(int i) throws SQLException {

        // Putting the ID into values lets the loop bind it like any other column. For an insert it
        // sits at its place in the column list; for an update it is the last parameter, for the
        // WHERE clause.
        this.values.put(table.getIdColumn(), i);

        int stmtIndex = 1;
        for (int colIndex = 0; colIndex < columns.size(); colIndex++) {
            final Column col = columns.get(colIndex);
            final Object val = values.get(col);

            // A column that was never set binds SQL NULL, since values.get returns null. The cast
            // requires every unregistered ITEM_REF value to be an Entity.
            if (val != null && col.getType() == Column.Type.ITEM_REF && !refColumns.contains(col)) {
                // save the referenced entity so that its ID can be bound
                ((Entity) val).save(connection);
            }

            bindValue(stmtIndex, col, val);
            stmtIndex++;
        }
    }

    private void bindValue(int stmtIndex, Column col, Object val) throws SQLException {
        // The column type picks the setParameter overload, and the cast makes the value's Java
        // type match it. A String in an INTEGER column therefore fails with ClassCastException.
        switch (col.getType()) {
            case BOOLEAN:
                super.setParameter(stmtIndex, (Boolean) val);
                break;
            case INTEGER:
                super.setParameter(stmtIndex, (Integer) val);
                break;
            case TIMESTAMP:
                super.setParameter(stmtIndex, (Date) val);
                break;
            case UUID:
                super.setParameter(stmtIndex, (UUID) val);
                break;
            case VARCHAR:
                super.setParameter(stmtIndex, (String) val);
                break;
            case ITEM_REF:
                super.setParameter(stmtIndex, (Entity) val);
                break;
            case BYTES:
                super.setParameter(stmtIndex, (byte[]) val);
                break;
            case DOUBLE:
                super.setParameter(stmtIndex, (Double) val);
                break;
            default:
                throw new IllegalArgumentException("unknown column type: " + col.getType());
        }
    }

    public void setValue(Column col, Object v) {
        // Each column takes one value. A null value still counts as set and binds SQL NULL.
        if (col.equals(table.getIdColumn()))
            throw new IllegalArgumentException("the ID columns cannot be set manually");
        if (values.containsKey(col))
            throw new IllegalStateException("column " + col + " already has a value assigned: " + values.get(col));
        this.values.put(col, v);
    }

    public void setValue(Column col, Object v, boolean refColumn) {
        // A true flag on a column that is not ITEM_REF is ignored, and only the value is stored.
        if (refColumn && col.getType() == Column.Type.ITEM_REF)
            addItemRefColumns(col);
        setValue(col, v);
    }

    private String buildInsertSql() {

        // An insert covers every table column that is not excluded, whether set or not. Columns a,
        // b and c on table t give INSERT INTO t (a, b, c) values (?, ?, ?).
        columns.addAll(Arrays.asList(table.getColumns()));
        columns.removeAll(excludedColumns);

        final StringBuilder sql = new StringBuilder("INSERT INTO ");
        final StringBuilder params = new StringBuilder();

        sql.append(table.getName());
        sql.append(" (");
        for (Column col : columns) {
            sql.append(col).append(", ");
            params.append("?, ");
        }

        // remove final comma
        sql.setLength(sql.length() - 2);
        params.setLength(params.length() - 2);
        // add values
        sql.append(") values (").append(params).append(")");

        return sql.toString();
    }

    private String buildUpdateSql() {
        // Runs before bindValues adds the ID to values, and setValue never lets the ID in, so the
        // ID is never placed in SET.
        assert !values.containsKey(table.getIdColumn());

        // Only columns given a value are updated, in the map's iteration order, and the list fixes
        // that order for binding. If the ID column prints as id, values for a and b give UPDATE t
        // SET a = ?, b = ? WHERE id = ? with columns [a, b, id].
        columns.addAll(values.keySet());
        columns.removeAll(excludedColumns);

        final StringBuilder sql = new StringBuilder("UPDATE ");

        sql.append(table.getName()).append(" SET ");
        for (Column col : columns)
            sql.append(col).append(" = ?, ");

        // remove final comma
        sql.setLength(sql.length() - 2);

        // add WHERE clause
        sql.append(" WHERE ").append(table.getIdColumn()).append(" = ?");

        // the ID is bound as the last parameter, for the WHERE clause
        columns.add(table.getIdColumn());

        return sql.toString();
    }
}
