package at.ixdavan.bauinf.db.util;

import java.sql.Types;

public interface Column
{
    public Type getType();

    public Table getTable();

    @Override
    public String toString();

    public enum Type
    {
        INTEGER(Types.INTEGER),
        DOUBLE(Types.DOUBLE),
        VARCHAR(Types.VARCHAR),
        BOOLEAN(Types.BOOLEAN),
        /**
         * UUIDs are stored as their string form, hence VARCHAR.
         */
        UUID(Types.VARCHAR),
        /**
         * References to other items are stored as their integer id.
         */
        ITEM_REF(Types.INTEGER),
        TIMESTAMP(Types.TIMESTAMP),
        BYTES(Types.BLOB);

        private final int sqlType;

        private Type(final int sqlType)
        {
            this.sqlType = sqlType;
        }

        /**
         * Returns one of the {@link java.sql.Types} constants to specify
         * the SQL datatype that this column holds.
         * 
         * @return one of the {@link java.sql.Types} constants
         */
        public final int getSqlType()
        {
            return this.sqlType;
        }
    }
}
