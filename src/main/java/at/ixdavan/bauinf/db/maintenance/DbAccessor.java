/*
 * Wraps a CadmsDB handle and reports a fixed state: isEnabled always returns true and isLocked
 * always returns false.
 */
package at.ixdavan.bauinf.db.maintenance;

import at.ixdavan.bauinf.db.CadmsDB;

import org.apache.log4j.Logger;

public class DbAccessor {
    private static final Logger log = Logger.getLogger(DbAccessor.class);
    private final CadmsDB database;

    public DbAccessor(CadmsDB database) {
        this.database = database;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isLocked() {
        return false;
    }
}
