/*
 * Turns the result row of a lookup by id into a PairMapping. It reads the id, primary and
 * secondary column names from its owner and builds the instance through owner.createMapping.
 */
package at.ixdavan.bauinf.db.mapping;

import at.ixdavan.bauinf.db.util.RowVisitor;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MappingRowHandler implements RowVisitor {

    final PairMapping owner;
    PairMapping result;

    protected MappingRowHandler(PairMapping owner) {
        this.owner = owner;
        result = null;
    }

    @Override
    public boolean visit(ResultSet row) throws SQLException {

        // A second visited row throws, so the query must match at most one row. With no rows,
        // getResult stays null.
        if (result != null)
            throw new RuntimeException("more than one entry found when only one was expected!");

        int id = row.getInt(owner.getTable().getIdColumn().toString());
        int primaryId = row.getInt(owner.getPrimaryColumn().toString());
        int secondaryId = row.getInt(owner.getSecondaryColumn().toString());
        int rank = row.getInt("order_rank");
        result = owner.createMapping(id, primaryId, secondaryId, rank);
        return true;
    }

    public PairMapping getResult() {
        return result;
    }
}
