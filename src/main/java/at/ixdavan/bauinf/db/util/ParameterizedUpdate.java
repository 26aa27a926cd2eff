package at.ixdavan.bauinf.db.util;

import com.beltavio.db.jdbc.StatementSource;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Executes an insert statement with parameters.
 */
public class ParameterizedUpdate extends SqlStatement
{
    private static final Logger log =
            Logger.getLogger(ParameterizedUpdate.class);

    /**
     * Creates a new <code>ParameterizedUpdate</code> instance.
     * 
     * @param source datasource from which the prepared statement is created
     * @param sql string to create the prepared statement
     */
    public ParameterizedUpdate(final StatementSource source,
                               final String sql)
    {
        super.prepare(source, sql);
    }

    /**
     * Returns -1 when the statement fails, and always closes the statement, so each instance can
     * be executed only once.
     */
    @Override
    public int executeUpdate()
    {
        int result = -1;

        try
        {
            result = super.executeUpdate();
        }
        catch (final SQLException e)
        {
            log.error("could not execute INSERT", e);
        }

        super.close();

        return result;
    }
}
