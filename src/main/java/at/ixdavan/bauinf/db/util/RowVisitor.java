package at.ixdavan.bauinf.db.util;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This interface defines a visitor to be called for rows being
 * processed from a {@link java.sql.ResultSet ResultSet}.
 * 
 * See the {@link SqlStatement#forEachRow(RowVisitor)
 * SqlStatement.forEachRow(RowVisitor)} method.
 */
public interface RowVisitor
{
    /**
     * Processes the row currently pointed by the <code>ResultSet</code>.
     * 
     * @param rs the <code>ResultSet</code> pointing to the row instance to be
     *      processed
     * 
     * @return <code>true</code> to continue processing with the next row,
     *      <code>false</code> to break the processing loop immediately
     * 
     * @throws SQLException any <code>SQLException</code> caught on accessing
     *      the <code>ResultSet</code>
     */
    public abstract boolean visit(final ResultSet rs) throws SQLException;
}
