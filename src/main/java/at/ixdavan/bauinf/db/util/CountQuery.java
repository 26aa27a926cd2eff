package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Encapsulates a count query for one column and one value.
 * 
 * The query returns the number of rows of the given table, where the column
 * has a specific value.
 */
public class CountQuery
{
    private static final Logger log = Logger.getLogger(CountQuery.class);

    private final Table table;
    private final Column column;
    private final Integer value;

    public CountQuery(final Table table, final Column column,
                      final Integer value)
    {
        this.table = table;
        this.column = column;
        this.value = value;
    }

    public static int countRows(final Table table, final Integer id)
    {
        return new CountQuery(table, table.getIdColumn(), id).count();
    }

    /**
     * Same as {@link #countRows(Table,Integer)}, but more general table
     * column can be specified.
     * 
     * @param table
     *            table to count rows from
     * @param column
     *            column
     * @param id
     *            value of column (or <code>null</code> if that condition
     *            should be ignored)
     * @return number of rows 
     */
    public static int countRowsByColumn(final Table table,
                                        final Column column, final Integer id)
    {
        return new CountQuery(table, column, id).count();
    }

    /**
     * Executes this count query and returns the number of rows.
     * 
     * @return the number of rows that match the specified criteria (i.e.
     *      column value)
     */
    public int count()
    {
        final StringBuilder sql = new StringBuilder("SELECT count(");

        // Counts the id column, so rows with a null id are not counted.
        sql.append(this.table.getIdColumn());
        sql.append(") count FROM ");
        sql.append(this.table.getName());

        // A null value drops the WHERE clause and counts every row of the table.
        if (this.value != null)
        {
            sql.append(" WHERE ");
            sql.append(this.column.toString());
            sql.append(" = ");
            // The value is an Integer, so it is appended as a plain number rather than bound as a
            // parameter.
            sql.append(this.value);
        }

        return executeCount(sql.toString());
    }

    /**
     * The SQL must name its result column "count"; SQL errors are logged and rethrown as
     * SqlLoadingException.
     */
    public static int executeCount(final String countSql)
    {
        ResultSet rs = null;
        PreparedStatement st = null;
        int count = 0;

        try
        {
            st = CadmsDB.getInstance().prepare(countSql);

            rs = st.executeQuery();
            // An aggregate count always returns exactly one row, so the result of next() is not
            // checked.
            rs.next();
            count = rs.getInt("count");
        }
        catch (final SQLException e)
        {
            log.error("could not execute counting query: " + countSql, e);

            throw new SqlLoadingException(e);
        }
        finally
        {
            CadmsDB.getInstance().closeQuietly(rs, st);
        }

        return count;
    }
}
