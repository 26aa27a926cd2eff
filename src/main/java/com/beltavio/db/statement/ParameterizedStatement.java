/*
 * Base for statement helpers; it keeps one prepared statement from a StatementSource together with
 * its SQL text. Subclasses call prepare first, then the setParameter overloads, executeUpdate and
 * closeStatement; calls made before prepare find no statement. Each overload turns a null value
 * into an SQL NULL of a fixed JDBC type. Entities are bound through their ID and UUIDs through
 * their string form.
 */
package com.beltavio.db.statement;

import com.beltavio.db.jdbc.Entity;
import com.beltavio.db.jdbc.JdbcUtil;
import com.beltavio.db.jdbc.StatementSource;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class ParameterizedStatement {

    private static final Logger log = Logger.getLogger(ParameterizedStatement.class);

    protected final StatementSource connection;

    private String sql;

    private PreparedStatement stmt;

    protected ParameterizedStatement(StatementSource connection, String sql) {
        this(connection);
        prepare(sql);
    }

    protected ParameterizedStatement(StatementSource connection) {
        this.connection = connection;
    }

    void prepare(String sql) {
        this.sql = sql;
        this.stmt = connection.prepare(sql);
    }

    public void setParameter(int index, Integer i) throws SQLException {
        if (i == null)
            stmt.setNull(index, Types.INTEGER);
        else
            stmt.setInt(index, i);
    }

    public void setParameter(int index, Double i) throws SQLException {
        if (i == null)
            stmt.setNull(index, Types.DOUBLE);
        else
            stmt.setDouble(index, i);
    }
    
    public void setParameter(int index, String i) throws SQLException {
        if (i == null)
            stmt.setNull(index, Types.VARCHAR);
        else
            stmt.setString(index, i);
    }

    public void setParameter(int index, Boolean b) throws SQLException {
        if (b == null)
            stmt.setNull(index, Types.BOOLEAN);
        else
            stmt.setBoolean(index, b);
    }

    /**
     * A Timestamp is bound as it is, keeping its nanoseconds. A plain Date is converted through
     * its milliseconds. The assert, active only with assertions enabled, rejects other Date
     * subclasses.
     */
    public void setParameter(int index, Date time) throws SQLException {
        if (time == null)
            stmt.setNull(index, Types.TIMESTAMP);
        else {
            if (time.getClass() == Timestamp.class)
                stmt.setTimestamp(index, (Timestamp) time);
            else {
                assert time.getClass() == java.util.Date.class;
                Timestamp timestamp = new Timestamp(time.getTime());
                stmt.setTimestamp(index, timestamp);
            }
        }
    }

    /**
     * Binds the entity's ID as an integer. A null entity, or an entity without an ID, binds an
     * INTEGER NULL.
     */
    public void setParameter(int index, Entity e) throws SQLException {
        if (e == null)
            setParameter(index, (Integer) null);
        else
            setParameter(index, e.getId());
    }

    public void setParameter(int index, UUID uuid) throws SQLException {
        if (uuid == null)
            setParameter(index, (String) null);
        else
            setParameter(index, uuid.toString());
    }

    /**
     * Chosen only when the argument's static type is Object. Null is bound as BLOB, and anything
     * else is left to the driver's setObject.
     */
    public void setParameter(int index, Object o) throws SQLException {
        if (o == null)
            stmt.setNull(index, Types.BLOB);
        else
            stmt.setObject(index, o);
    }

    public void setParameter(int index, byte[] b) throws SQLException {
        if (b == null)
            stmt.setNull(index, Types.BLOB);
        else
            stmt.setBytes(index, b);
    }

    int executeUpdate() throws SQLException {
        return stmt.executeUpdate();
    }

    void closeStatement() {
        JdbcUtil.closeQuietly(stmt);
    }

    public String toString() {
        StringBuilder sql = new StringBuilder(getClass().getSimpleName()).append(": ");
        // Without a prepared statement only the class name is shown. With binary parameters the
        // raw SQL is shown instead of the driver's string form.
        if (stmt != null && !appendParameterValues(sql)) {
            sql.append(this.sql).append(" {parameter values not available, contain binary data}");
        }
        return sql.toString();
    }

    private boolean appendParameterValues(StringBuilder sql) {
        boolean hasComplexTypes = false;
        try {

            ParameterMetaData meta = stmt.getParameterMetaData();
            // Stops at the first binary or large-object parameter type. If reading the metadata
            // throws, the flag stays false, so the method reports success although nothing was
            // appended.
            for (int paramIndex = 1; !hasComplexTypes && paramIndex <= meta.getParameterCount(); paramIndex++) {
                int type = meta.getParameterType(paramIndex);
                hasComplexTypes = hasComplexTypes || type == Types.BINARY || type == Types.BLOB ||
                        type == Types.CLOB || type == Types.LONGVARBINARY || type == Types.NCLOB ||
                        type == Types.VARBINARY;
            }

            if (!hasComplexTypes)
                sql.append(stmt.toString());
        } catch (SQLException e) {
            log.error("could not create toString() representation of: " + stmt, e);
        }
        return !hasComplexTypes;
    }
}
