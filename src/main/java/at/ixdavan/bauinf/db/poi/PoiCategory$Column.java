package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Column$Type;
import at.ixdavan.bauinf.db.util.Table;

/**
 * Columns of poi_category; none carries a reference table, so PARENT_ID's target table is not
 * given here.
 */
enum PoiCategory$Column implements Column {
        ID(Column$Type.INTEGER, null),
        LABEL(Column$Type.VARCHAR, null),
        DESCRIPTION(Column$Type.VARCHAR, null),
        PARENT_ID(Column$Type.ITEM_REF, null),
        ORDER_RANK(Column$Type.INTEGER, null);

        private final Column$Type type;
        private final Table referenceTarget;

        PoiCategory$Column(Column$Type type, Table referenceTarget) {
            this.type = type;
            this.referenceTarget = referenceTarget;
        }

        @Override
        public Column$Type getType() {
            return type;
        }

        @Override
        public Table getTable() {
            // Returns the referenced table, not the owning one; null for every constant here.
            return referenceTarget;
        }

    }
