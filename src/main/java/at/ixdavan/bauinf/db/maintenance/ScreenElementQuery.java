/*
 * Lists the ids of screen_element rows that have no ooi_category_id and no row in
 * element_placement. The caller supplies the database. A query failure is logged and rethrown, and
 * the statement and result set are closed either way.
 */
package at.ixdavan.bauinf.db.maintenance;

import at.ixdavan.bauinf.db.CadmsDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ScreenElementQuery {
    private static final Logger log = Logger.getLogger(ScreenElementQuery.class);

    /**
     * Returns an empty list when no row matches; ids follow the order in which the database
     * returns them.
     */
    public static List<Integer> findElementIdsWithoutCategory(CadmsDB db) throws SQLException {
        ResultSet rs = null;
        List<Integer> result = new ArrayList<Integer>();
        PreparedStatement stmt = null;
        try {
            stmt = db.prepare(""
                    + "SELECT se.id FROM screen_element se "
                    + " WHERE se.ooi_category_id IS NULL AND se.id NOT IN (SELECT screen_element_id FROM element_placement)");
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getInt("id"));
            }
        } catch (SQLException e) {
            log.error("could not fetch IDs of screen_element rows without any (indirect) link to a poi_category");
            throw e;
        } finally {
            // Runs on success and on failure, so the statement and result set do not stay open
            // after the SQLException is rethrown.
            db.closeQuietly(rs, stmt);
        }
        return result;
    }

}
