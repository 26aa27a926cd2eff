package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.util.Table;

/**
 * Associated with a table row in the database.
 */
public interface DatabaseItem {

    /**
     * Returns the database id, which is used as a primary key. Can be null, in this case the entry needs to be saved
     * to the database to initialize it with an ID.
     *
     * @return primary ID or null (if it hasn't been saved yet)
     */
    Integer getId();

    /**
     * Saves this database object to the database.
     *
     * @return true if it was saved successfully, false if saving failed
     */
    boolean save();

    /**
     * Deletes an existing database object from the database.
     *
     * @return true if the object was deleted from the database, false if it isn't fully deleted
     *
     * @see #save()
     */
    boolean delete();

    /**
     * Returns the table descriptor that record savers and deleters use to find the row of this
     * item.
     */
    Table getTable();
}
