package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Column$Type;
import at.ixdavan.bauinf.db.util.Table;

/**
 * Column order and names define the mime_type table layout used by MimeType.TABLE.
 */
enum MimeType$Column implements Column {

        ID (Column$Type.INTEGER), 
        TYPE (Column$Type.VARCHAR),
        DESCRIPTION (Column$Type.VARCHAR), 
        FILE_EXTENSION (Column$Type.VARCHAR);
        
        /**
         * Allowed types for MimeType columns
         */
        private final Column$Type type;
                
        private MimeType$Column(Column$Type type) {
            this.type = type;
           
        }

        @Override
        public Column$Type getType() {
            return type;
        }

        @Override
        public Table getTable() {
            // No Table is linked to these columns; they always return null.
            return null;
        }

    }
