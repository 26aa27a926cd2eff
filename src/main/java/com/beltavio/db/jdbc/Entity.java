package com.beltavio.db.jdbc;

import at.ixdavan.bauinf.db.util.Table;

import java.sql.SQLException;

/**
 * A database row addressed by an integer ID; a null ID means the row has not been stored yet.
 */
public interface Entity {

    boolean save(StatementSource connection) throws SQLException;

    Table getTable();

    /**
     * @return true if the entity has been inserted to the database
     */
    boolean exists(StatementSource connection) throws SQLException;

    Integer getId();
}
