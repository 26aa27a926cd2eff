package at.ixdavan.bauinf.db.poi;

/**
 * Base for cached database rows: equality is identity, and two distinct instances with the same ID
 * raise an error instead of comparing equal.
 */
public abstract class DatabaseObject implements DatabaseItem {

    private static final char SEPARATOR = ',';

    /**
     * Instances are cached, so only identical instances are equal. Two different instances of the same class with
     * equal IDs indicate a broken cache.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so a subclass instance with the same ID is simply unequal and never
        // hits the cache assertion.
        if (o == null || !getClass().equals(o.getClass())) {
            return false;
        }
        Integer thisId = getId();
        Integer itsId = ((DatabaseObject)o).getId();
        // Unsaved objects with null IDs are never treated as duplicates, so any number of them may
        // coexist.
        if (thisId != null && itsId != null && thisId.equals(itsId)) {
            throw new AssertionError("database object caching is broken: " +
                            "Two different instances are not allowed to have equal IDs");
        }
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " with ID=" + getId();
    }

    /**
     * Builds an SQL IN clause from the IDs of the given objects.
     *
     * @return the IN clause, or an empty string if no objects are given
     */
    public static final String toInClause(DatabaseObject... objects) {
        // A null varargs array is handled like an empty one and yields an empty string.
        final int length = objects != null ? objects.length : 0;
        Integer[] ids = new Integer[length];
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                // Objects must already be saved; a null ID trips the assertion in idInClause.
                ids[i] = objects[i].getId();
            }
            return idInClause(ids);
        }
        return "";
    }

    /**
     * Builds an SQL IN clause from the given IDs.
     *
     * @return the IN clause, or an empty string if no IDs are given
     */
    public static final String idInClause(Integer... ids) {
        if (ids != null && ids.length > 0) {
            // Capacity guess: seven chars for " IN (" and ") ", plus about six per ID and
            // separator, e.g. 3 IDs reserve 25.
            StringBuilder sb = new StringBuilder(7 + 6 * ids.length);
            sb.append(" IN (");
            for (Integer id : ids) {
                assert id != null;
                // Example: IDs 4 and 17 produce " IN (4,17) " with leading and trailing spaces,
                // ready to append to a WHERE clause.
                sb.append(id).append(SEPARATOR);
            }

            //remove last SEPARATOR char:
            sb.setLength(sb.length() - 1);
            sb.append(") ");
            return sb.toString();
        }
        return "";
    }

    /**
     * Returns false, or throws if throwExceptionOnNull is set, when either the item or its ID is
     * null.
     */
    public static final boolean hasId(DatabaseItem item, boolean throwExceptionOnNull) {
        if (item == null || item.getId() == null) {
            if (throwExceptionOnNull) {
                throw new NullPointerException("item or its ID is null");
            }
            return false;
        }
        return true;
    }
}
