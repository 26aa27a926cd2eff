/*
 * Runs one SQL script that moves the schema from version 5 to 6 and reports the outcome as a
 * boolean.
 */
package at.ixdavan.bauinf.db.version;

import at.ixdavan.bauinf.db.CadmsDB;

import org.apache.log4j.Logger;

/**
 * Upgrades a database from version 5 to version 6 by running ddl_upgrade_v5_to_v6.sql in a
 * savepoint of its own.
 */
public class Upgrade5To6 {
    private static final Logger logger = Logger.getLogger(Upgrade5To6.class);

    private final CadmsDB database;

    public Upgrade5To6(CadmsDB db) {
        this.database = db;
    }

    public boolean upgrade() {
        // Any exception, whether from reading or from running the script, is logged and turned
        // into false, so callers see only the return value.
        try {
            database.executeScript(database.readScript("ddl_upgrade_v5_to_v6.sql"), true);
            return true;
        } catch (Exception e) {
            logger.error("could not upgrade database from version 5 to 6", e);
            return false;
        }
    }
}
