package at.ixdavan.bauinf.db.mapping;

import at.ixdavan.bauinf.db.poi.DatabaseItem;

/**
 * Gives access to a database element.
 */
public interface HasElement {

    /**
     * Returns the held item.
     */
    public DatabaseItem getElement();
}
