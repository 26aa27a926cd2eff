/*
 * Counts the rows of a table, optionally only those whose column equals a value, by building a
 * count query and reading its single result row. SQL failures are logged and rethrown as
 * SqlLoadingException.
 */
package com.beltavio.db.statement;

import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Table;

import com.beltavio.db.jdbc.JdbcUtil;
import com.beltavio.db.jdbc.StatementSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class CountQuery {

    private static final Logger log = Logger.getLogger(CountQuery.class);

    private final StatementSource connection;

    private final Table table;

    private final Column column;

    private final Integer value;

    public CountQuery(StatementSource connection, Table table, Column column, Integer value) {
        this.connection = connection;
        this.table = table;
        this.column = column;
        this.value = value;
    }

    /**
     * Counts the rows whose ID equals id. A null id drops the WHERE clause and counts the whole
     * table.
     */
    public static int countRows(StatementSource connection, Table table, Integer id) {
        return new CountQuery(connection, table, table.getIdColumn(), id).count();
    }

    public static int countRowsWhere(StatementSource connection, Table table, Column column, Integer value) {
        return new CountQuery(connection, table, column, value).count();
    }

    /**
     * The value is written into the SQL text, not bound. If the ID column prints as id, table
     * item, column owner and value 7 give SELECT count(id) count FROM item WHERE owner = 7.
     */
    public int count() {
        final StringBuilder sql = new StringBuilder("SELECT count(")
                .append(table.getIdColumn()).append(") count FROM ").append(table.getName());
        if (value != null)
            sql.append(" WHERE ").append(column.toString()).append(" = ").append(value);
        return countBySql(connection, sql.toString());
    }

    public static int countBySql(StatementSource connection, String sql) {
        PreparedStatement stmt = null;
        try {
            stmt = connection.prepare(sql);
            return executeCount(connection, stmt);
        } catch (Exception e) {
            // prepare() may throw an SQLException without declaring it
            if (!(e instanceof SQLException))
                throw e;
            // Any other exception passes through unchanged; only SQLExceptions are logged with the
            // query text and wrapped.
            log.error("could not execute counting query: " + sql, e);
            throw new SqlLoadingException((SQLException) e);
        }
        finally {
            JdbcUtil.closeQuietly(stmt);
        }
    }

    public static int executeCount(StatementSource connection, PreparedStatement stmt) {
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // Only the first row is read, and getInt looks it up by the alias count given in the
            // query. The statement is closed here and again by countBySql.
            rs.next();
            return rs.getInt("count");
        }
        catch (SQLException e) {
            log.error("could not execute counting statement: " + stmt, e);
            throw new SqlLoadingException(e);
        }
        finally {
            JdbcUtil.closeQuietly(stmt, rs);
        }
    }
}
