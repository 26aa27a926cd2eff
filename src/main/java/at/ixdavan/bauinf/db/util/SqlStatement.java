/*
 * Wraps one JDBC PreparedStatement together with its SQL text for subclasses in this package. A
 * subclass calls prepare, directly or through the SQL constructor, then binds values with the
 * typed setters, runs executeUpdate or forEachRow, and finally calls close; prepare must come
 * first since every setter works on the prepared statement. Each typed setter turns a null value
 * into setNull with the matching java.sql.Types code, and setParameter picks the setter from a
 * Column's type. Most setters use Lombok's SneakyThrows, so a JDBC SQLException passes through
 * them undeclared.
 */
package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.poi.DatabaseItem;
import com.beltavio.db.jdbc.StatementSource;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Represents an SQL prepared statement with parameter values.
 */
public abstract class SqlStatement
{
    private static final Logger log = Logger.getLogger(SqlStatement.class);

    /**
     * Read only by toString, which prints it when parameter values are withheld.
     */
    private String sql;
    private PreparedStatement statement;

    SqlStatement(final String sql)
    {
        this.prepare(sql);
    }

    SqlStatement()
    {
    }

    void prepare(final StatementSource src, final String sql)
    {
        this.sql = sql;
        this.statement = src.prepare(sql);
    }

    void prepare(final String sql)
    {
        // Uses the shared CadmsDB instance as the statement source.
        this.prepare(CadmsDB.getInstance(), sql);
    }

    protected void setParameter(final int index, final Column column,
                                final Object value)
    {
        // Each Column.Type maps to one setter, and value must have the Java type that setter casts
        // to, for example a VARCHAR column needs a String or null, or a ClassCastException
        // follows.
        switch (column.getType())
        {
        case BOOLEAN:
            this.setBoolean(index, (Boolean)value);

            break;

        case INTEGER:
            this.setInteger(index, (Integer)value);

            break;

        case TIMESTAMP:
            this.setDate(index, (Date)value);

            break;

        case UUID:
            this.setUuid(index, (UUID)value);

            break;

        case VARCHAR:
            this.setString(index, (String)value);

            break;

        case ITEM_REF:
            this.setItemRef(index, (DatabaseItem)value);

            break;
            
        case BYTES:
            this.setBytes(index, (byte[])value);
            
            break;
            
        case DOUBLE:
            this.setDouble(index, (Double)value);
            
            break;

        // Reached only for a type without a case here; all eight current types are handled above.
        default:
            throw new IllegalArgumentException("unknown column type: " +
                    column.getType());
        }
    }

    @SneakyThrows
    public void setInteger(final int index, final Integer value)
    {
        // Null goes through setNull with the matching type code, as in the other typed setters,
        // because setInt cannot take a null.
        if (value == null)
        {
            this.statement.setNull(index, Types.INTEGER);
        }
        else
        {
            this.statement.setInt(index, value);
        }
    }

    @SneakyThrows
    public void setDouble(final int index, final Double value)
    {
        if (value == null)
        {
            this.statement.setNull(index, Types.DOUBLE);
        }
        else
        {
            this.statement.setDouble(index, value);
        }
    }

    @SneakyThrows
    public void setString(final int index, final String value)
    {
        if (value == null)
        {
            this.statement.setNull(index, Types.VARCHAR);
        }
        else
        {
            this.statement.setString(index, value);
        }
    }

    @SneakyThrows
    public void setBoolean(final int index, final Boolean value)
    {
        if (value == null)
        {
            this.statement.setNull(index, Types.BOOLEAN);
        }
        else
        {
            this.statement.setBoolean(index, value);
        }
    }

    @SneakyThrows
    public void setDate(final int index, final Date value)
    {
        if (value == null)
        {
            this.statement.setNull(index, Types.TIMESTAMP);
        }
        else if (value.getClass() == Timestamp.class)
        {
            // A Timestamp is passed through unchanged, keeping its nanoseconds.
            this.statement.setTimestamp(index, (Timestamp)value);
        }
        else
        {
            assert value.getClass() == Date.class;

            // A plain Date becomes a Timestamp with the same millisecond value; other Date
            // subclasses trip the assertion only when assertions are enabled and are otherwise
            // converted the same way.
            final Timestamp timestamp = new Timestamp(value.getTime());

            this.statement.setTimestamp(index, timestamp);
        }
    }

    public void setItemRef(final int index, final DatabaseItem value)
    {
        if (value == null)
        {
            this.setInteger(index, (Integer)null);
        }
        else
        {
            // Binds the referenced item's id, so an item whose id is still null is bound as NULL
            // too.
            this.setInteger(index, value.getId());
        }
    }

    public void setUuid(final int index, final UUID value)
    {
        if (value == null)
        {
            this.setString(index, (String)null);
        }
        else
        {
            // Bound as text, matching Column.Type.UUID, which maps to VARCHAR.
            this.setString(index, value.toString());
        }
    }

    public void setObjectValue(final int index, final Object value)
            throws SQLException
    {
        if (value == null)
        {
            // Unlike the typed setters this declares SQLException, and binds null as BLOB whatever
            // the parameter's real type.
            this.statement.setNull(index, Types.BLOB);
        }
        else
        {
            this.statement.setObject(index, value);
        }
    }
    
    @SneakyThrows
    public void setBytes(final int index, final byte[] value)
    {
        if (value == null)
        {
            this.statement.setNull(index, Types.BLOB);
        }
        else
        {
            this.statement.setBytes(index, value);
        }
    }

    /**
     * Executes the already set-up update statement.
     * 
     * @throws SQLException error executing the statement
     * @return update row count
     */
    int executeUpdate() throws SQLException
    {
        return this.statement.executeUpdate();
    }

    final boolean forEachRow(final RowVisitor visitor)
            throws SQLException
    {
        if (this.statement == null)
        {
            throw new IllegalStateException("initStatement(String) has not been called yet");
        }

        ResultSet rs = null;

        try
        {
            rs = this.statement.executeQuery();

            while (rs.next())
            {
                final int row = rs.getRow();

                if (!visitor.visit(rs))
                {
                    break;
                }

                // With assertions on, checks that the visitor did not move the cursor; a visit
                // returning false stops before this check.
                assert row == rs.getRow();
            }
        }
        finally
        {
            // Only the result set is closed; the statement stays open for further runs until close
            // is called.
            CadmsDB.getInstance().closeQuietly(rs, (Statement)null);
        }

        // Returns true on every normal exit; failures surface only as exceptions.
        return true;
    }

    /**
     * Frees the associated {@link PreparedStatement} instance.
     */
    void close()
    {
        CadmsDB.getInstance().closeQuietly(null, this.statement);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        final StringBuilder s = new StringBuilder(this.getClass().
                getSimpleName());

        s.append(": ");
        // Without a prepared statement only the class name and ": " are produced.
        if (this.statement != null)
        {
            final boolean success = appendParamsIfSafe(s);

            if (!success)
            {
                // Falls back to the raw SQL text so binary parameter values are never printed.
                s.append(this.sql).append(" {parameter values not available, contain binary data}");
            }
        }

        return s.toString();
    }

    /**
     * Tries to write the parameter values of this {@link SqlStatement} to the
     * specified builder instance.
     * 
     * If one of the parameter types is a binary or large object type, the
     * provided builder will not be filled.
     * 
     * @param s the builder to which the parameter values will be appended on
     *      success
     * @return <i>true</i> if the parameter values of the current execution of
     *      this statement are safely acquirable, <i>false</i> otherwise
     */
    private boolean appendParamsIfSafe(final StringBuilder s)
    {
        boolean success = true;
        boolean unsafe = false;

        try
        {
            final ParameterMetaData meta = this.statement.getParameterMetaData();
    
            // Stops at the first binary or large-object parameter type; JDBC parameter indexes
            // start at 1.
            for (int i = 1; !unsafe && i <= meta.getParameterCount(); i ++)
            {
                final int type = meta.getParameterType(i);
    
                unsafe = unsafe || type == Types.BINARY || type == Types.BLOB ||
                         type == Types.CLOB || type == Types.LONGVARBINARY ||
                         type == Types.NCLOB || type == Types.VARBINARY;
            }

            if (!unsafe)
            {
                // The driver's own toString decides the text, which may or may not include the
                // bound values.
                s.append(this.statement.toString());
            }
        }
        catch (final SQLException e)
        {
            // Metadata errors are only logged; the result then reflects the types checked so far,
            // so toString may show just the class-name prefix.
            log.error("could not create toString() representation of: " + this.statement, e);
        }

        success = !unsafe;

        return success;
    }
}
