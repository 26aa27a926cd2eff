/*
 * Reads the schema version recorded in the database_version table, compares it with
 * CURRENT_VERSION and, when the database is older, brings it forward one version at a time.
 * upgrade checks isUpToDate and isSilentUpgradePossible first, and both refuse a database newer
 * than this software. It then walks the Version chain through getNextVersion, and
 * upgradeFromVersion runs either a named SQL script or a dedicated upgrader class for each step.
 * Every successful step appends a row through insertDatabaseVersion, so getDatabaseVersion, which
 * reads the highest row, moves forward with it. A single commit or rollback on the shared CadmsDB
 * handle closes the whole chain.
 */
package at.ixdavan.bauinf.db.version;

import at.ixdavan.bauinf.db.CadmsDB;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Database Version Check
 *
 * Compares the version stored in the database with CURRENT_VERSION and
 * upgrades older databases one version at a time.
 */
public class DatabaseVersionCheck {

    private static final Logger logger = Logger.getLogger(DatabaseVersionCheck.class);
    /**
     * Used only for the metadata lookup in hasVersionTable; statements, commit and rollback all go
     * through database.
     */
    private final Connection connection;
    private final CadmsDB database;
    private final String catalog;

    public DatabaseVersionCheck(CadmsDB database, Connection con, String catalog) {
        this.connection = con;
        this.database = database;
        this.catalog = catalog;
    }
    
    /**
     * True only when the stored version is exactly CURRENT_VERSION; a higher version throws
     * instead of returning false, so a too-new database is never mistaken for an outdated one.
     */
    public boolean isUpToDate() throws SQLException {
        Version thisVersion = getDatabaseVersion();
        if (thisVersion == null || thisVersion.isNewerThan(CURRENT_VERSION)) {
            throw new RuntimeException("old software " + CURRENT_VERSION + " cannot access new database " + thisVersion);
        }
        return thisVersion == CURRENT_VERSION;
    }

    public boolean isSilentUpgradePossible() throws SQLException {
        if (isUpToDate()) {
            // already up to date, nothing to upgrade
            return true;
        }

        boolean silentUpgrade = true;
        // ANDs the flag of each version from the stored one up to, but not including,
        // CURRENT_VERSION; from VERSION_48 that is VERSION_48 and VERSION_49. Every constant is
        // declared silent, so this currently yields true whenever it returns.
        for (Version version = getDatabaseVersion(); version != null && version.isOlderThan(CURRENT_VERSION); version = version.getNextVersion()) {
            silentUpgrade = silentUpgrade && version.getSilentUpdate();
        }
        return silentUpgrade;
    }
    
    /**
     * Upgrade database from it's current version to mine
     * 
     * @return upgrade success/failure
     */
    public boolean upgrade() throws SQLException {

        // Unlike isSilentUpgradePossible, this treats an up-to-date database as an error.
        if (isUpToDate()) {
            throw new IllegalStateException("database is already up-to-date");
        }

        if (!isSilentUpgradePossible()) {
            throw new RuntimeException("non-silent upgrade not supported yet");
        }

        // only support upgrading to the current version
        boolean upgradeSuccess = true;

        Version version = getDatabaseVersion();
        logger.info("start upgrading database " + catalog + " from " + version + " to " + CURRENT_VERSION);
        // One step per iteration; the first failed step turns upgradeSuccess false, which ends the
        // loop before any later step runs.
        while (upgradeSuccess && version != null && version.isOlderThan(CURRENT_VERSION)) {
            boolean partialSuccess = upgradeFromVersion(version);
            upgradeSuccess = upgradeSuccess && partialSuccess;
            if (!partialSuccess) {
                logger.error("could not upgrade from " + version + " to next version, " + "stop upgrading process and rollback");
            }
            version = version.getNextVersion();
        }

        // Commit is issued only after every step succeeded; a failed step leads to one rollback
        // instead.
        if (upgradeSuccess) {
            Version newVersion = getDatabaseVersion();
            // Each step appended its target version, so the highest recorded row should now be
            // CURRENT_VERSION; the assert only runs when JVM assertions are enabled.
            assert CURRENT_VERSION == newVersion : "required vs. found " + CURRENT_VERSION + ":" + newVersion;
            database.commit();
            logUpgradeSuccess(newVersion);
        } else {
            database.rollback();
            logger.info("upgrading not successful, performed rollback on partial upgrade");
            return upgradeSuccess;
        }
        return upgradeSuccess;
    }

    /**
     * Database version required by this software
     */
    public static final Version CURRENT_VERSION = Version.VERSION_50;

    /**
     * Known schema versions, numbered consecutively from 0 to 50. genericUpdate is false for
     * VERSION_6, 28, 32, 34, 35 and 38, meaning the step that reaches that version runs dedicated
     * code instead of a SQL script.
     */
    public enum Version {
        UNVERSIONED(0, true, true),

        VERSION_1(1, true, true),
        VERSION_2(2, true, true),
        VERSION_3(3, true, true),
        VERSION_4(4, true, true),
        VERSION_5(5, true, true),

        VERSION_6(6, true, false),
        VERSION_7(7, true, true),
        VERSION_8(8, true, true),
        VERSION_9(9, true, true),
        VERSION_10(10, true, true),
        VERSION_11(11, true, true),
        VERSION_12(12, true, true),
        VERSION_13(13, true, true),
        VERSION_14(14, true, true),
        VERSION_15(15, true, true),
        VERSION_16(16, true, true),
        VERSION_17(17, true, true),
        VERSION_18(18, true, true),
        VERSION_19(19, true, true),
        VERSION_20(20, true, true),
        VERSION_21(21, true, true),
        VERSION_22(22, true, true),
        VERSION_23(23, true, true),
        VERSION_24(24, true, true),
        VERSION_25(25, true, true),
        VERSION_26(26, true, true),
        VERSION_27(27, true, true),

        VERSION_28(28, true, false),
        VERSION_29(29, true, true),
        VERSION_30(30, true, true),
        VERSION_31(31, true, true),
        VERSION_32(32, true, false),
        VERSION_33(33, true, true),
        VERSION_34(34, true, false),
        VERSION_35(35, true, false),

        VERSION_36(36, true, true),
        VERSION_37(37, true, true),
        VERSION_38(38, true, false),
        VERSION_39(39, true, true),
        VERSION_40(40, true, true),
        VERSION_41(41, true, true),
        VERSION_42(42, true, true),
        VERSION_43(43, true, true),
        VERSION_44(44, true, true),
        VERSION_45(45, true, true),
        VERSION_46(46, true, true),
        VERSION_47(47, true, true),
        VERSION_48(48, true, true),
        VERSION_49(49, true, true),

        VERSION_50(50, true, true),
        ;

        /**
         * Stored in database_version and used in script names; isNewerThan, isOlderThan and
         * getNextVersion compare this number, not the ordinal.
         */
        public final int versionNumber;
        private final boolean silentUpdate;
        private final boolean genericUpdate;

        private Version(int versionNumber, boolean silentUpdate, boolean genericUpdate) {
            this.versionNumber = versionNumber;
            this.silentUpdate = silentUpdate;
            this.genericUpdate = genericUpdate;
        }

        public boolean getSilentUpdate() {
            return silentUpdate;
        }

        public boolean getGenericUpdate() {
            return genericUpdate;
        }

        /**
         * Get the next version after this one
         *
         * @return next version or null if this is the last version
         */
        public Version getNextVersion() {

            Version nextVersion = null;
            EnumSet<Version> versions = EnumSet.allOf(Version.class);
            int desiredVersion = this.versionNumber + 1;

            // Scans a shrinking set, dropping constants numbered below desiredVersion and stopping
            // at the one equal to it. With consecutive numbers the first pass finds the match; for
            // VERSION_50, desiredVersion is 51, every constant is dropped and the empty set ends
            // the loop with null.
            while (versions.size() > 0 && nextVersion == null) {
                for (Version candidate : EnumSet.copyOf(versions)) {
                    if (candidate.versionNumber < desiredVersion) {
                        versions.remove(candidate);
                    } else if (candidate.versionNumber == desiredVersion) {
                        nextVersion = candidate;
                        break;
                    }
                }
            }

            return nextVersion;
        }

        public boolean isNewerThan(Version version) {
            return this.versionNumber > version.versionNumber;
        }

        public boolean isOlderThan(Version version) {
            return this.versionNumber < version.versionNumber;
        }

        /**
         * Unknown numbers throw, so getDatabaseVersion checks isValidVersionNumber first.
         */
        public static Version fromVersionNumber(int num) {
            for (Version v : Version.values()) {
                if (num == v.versionNumber) {
                    return v;
                }
            }
            throw new IllegalArgumentException("unknown version number: " + num);
        }

        public static boolean isValidVersionNumber(int num) {

			boolean isValid = false;
            Version[] versions = Version.values();
            for (Version version : versions) {
				if (num == version.versionNumber) {
					isValid = true;
					break;
				}
            }

			return isValid;
        }
    }
    
    /**
     * Get this database's version, UNVERSIONED when no version information was
     * found
     *
     * @return version
     */
    public Version getDatabaseVersion() throws SQLException {
        ResultSet result = null;
        Version version = Version.UNVERSIONED; // by default, this database is unversioned

        if (hasVersionTable()) {
            PreparedStatement statement = null;
            try {
                // Only the first row of the descending order is read, which is the highest version
                // ever recorded, since each step appends a row.
                statement = database.prepare("SELECT version FROM database_version ORDER BY version DESC");
                result = statement.executeQuery();
                result.next();
                int v = result.getInt("version");
                // A known number maps to its constant; a number above CURRENT_VERSION, such as 51,
                // throws; any other number, which with 0 to 50 all known can only be negative, is
                // logged and the result stays UNVERSIONED.
                if (Version.isValidVersionNumber(v)) {
                    version = Version.fromVersionNumber(v);
                } else if (v > CURRENT_VERSION.versionNumber) {
                    throw new RuntimeException("old software " + CURRENT_VERSION + " cannot access new database version " + v);
                } else {
                    logger.warn("invalid version number (" + v + ") found in database, probably database modified with newer software version than this one");
                }
            } finally {
                database.closeQuietly(result, statement);
            }
        }

        return version;
    }
    
    private boolean hasVersionTable() throws SQLException {
        ResultSet result = null;
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            String[] types = {"TABLE"};
            // Metadata lookups match names as stored, so catalog, schema and table name are given
            // in upper case, the form unquoted SQL identifiers take; any matching row means the
            // table exists.
            result = metaData.getTables(catalog.toUpperCase(), "PUBLIC", "DATABASE_VERSION", types);
            return result.next();
        } finally {
            database.closeQuietly(result, null);
        }
    }

    /**
     * Upgrade a database, expects connection and database to be valid
     */
    private boolean upgradeFromVersion(Version version) {
        // Callers pass only versions older than CURRENT_VERSION, so the successor is not null
        // here.
        Version newVersion = version.getNextVersion();
        boolean upgradeSuccess;

        // The target's flag picks the path: from VERSION_30, VERSION_31 is generic, so
        // ddl_upgrade_v30_to_v31.sql runs; from VERSION_31, VERSION_32 is not, so upgradeFrom31
        // runs.
        if (newVersion.getGenericUpdate()) {
            upgradeSuccess = runDdlUpgrade(version, newVersion);
        }
        else {
            // versions whose successor needs a dedicated upgrade
            switch (version) {
                case VERSION_5:
                    upgradeSuccess = upgradeFrom5();
                    break;
                case VERSION_27:
                    upgradeSuccess = upgradeFrom27();
                    break;
                case VERSION_31:
                    upgradeSuccess = upgradeFrom31();
                    break;
                case VERSION_33:
                    upgradeSuccess = upgradeFrom33();
                    break;
                case VERSION_34:
                    upgradeSuccess = upgradeFrom34();
                    break;
                case VERSION_37:
                    upgradeSuccess = upgradeFrom37();
                    break;
                // Reached when a successor is marked non-generic but its predecessor has no case
                // here.
                default:
                    throw new IllegalArgumentException("unknown (future?) database version: " + version);
            }
        }

        return upgradeSuccess;
    }

    private boolean runDdlUpgrade(Version v1, Version v2) {
        boolean success;
        try {
            logUpgradeStart(v1, v2);
            // Each generic step needs a script named after both numbers, loaded through
            // database.readScript.
            String fileName = "ddl_upgrade_v" + v1.versionNumber + "_to_v" + v2.versionNumber + ".sql";
            String ddl = database.readScript(fileName);
            database.executeScript(ddl, true);
            recordVersion(v2, database.getIdentityId());
            success = true;
            logUpgradeSuccess(v2);
        }
        catch (IOException ioEx) {
            success = false;
            logger.error("could not load DDL file", ioEx);
        }
        catch (Exception sqlEx) {
            success = false;
            logger.error("error when running DDL script", sqlEx);
        }

        return success;
    }

    /**
     * Every caller passes database.getIdentityId as the identity id.
     */
    private boolean recordVersion(Version version, UUID identityId) {
        return insertDatabaseVersion(database, version, identityId);
    }

    /**********************************/
    /** NON-GENERIC UPGRADE FUNCTIONS **/
    /**********************************/

    /**
     * Upgrade database from version 5 to version 6
     */
    private boolean upgradeFrom5() {
        // Dedicated steps share one pattern: log, run the upgrader, and record the target version
        // only on success, so a failed step leaves the stored version unchanged.
        logUpgradeStart(Version.VERSION_5, Version.VERSION_6);
        boolean upgradeSuccess = new Upgrade5To6(database).upgrade();
        if (upgradeSuccess) {
            recordVersion(Version.VERSION_6, database.getIdentityId());
            logUpgradeSuccess(Version.VERSION_6);
        }
        return upgradeSuccess;
    }

    /**
     * Upgrade database from version 27 to version 28
     *
     * - Update poi category order rank
     */
    private boolean upgradeFrom27() {
        logUpgradeStart(Version.VERSION_27, Version.VERSION_28);
        // Sets each poi_category child's order_rank to its index among its siblings, in the order
        // the node loader returns them, recursing from every root; any failed update makes it
        // return false but the rest still run.
        boolean upgradeSuccess = new PoiCategoryOrderRankUpgrade(database).migrateOrderRanks();
        if(upgradeSuccess) {
            recordVersion(Version.VERSION_28, database.getIdentityId());
            logUpgradeSuccess(Version.VERSION_28);
        }

        return upgradeSuccess;
    }

    /**
     * Upgrade database from version 31 to version 32
     */
    private boolean upgradeFrom31() {
        logUpgradeStart(Version.VERSION_31, Version.VERSION_32);
        UpgradeV31ToV32 upgrade = new UpgradeV31ToV32(database);
        boolean upgradeSuccess = upgrade.upgrade();
        if(upgradeSuccess) {
            recordVersion(Version.VERSION_32, database.getIdentityId());
            logUpgradeSuccess(Version.VERSION_32);
        }

        return upgradeSuccess;
    }

    /**
     * Dedicated step from VERSION_33 to VERSION_34, following the same log, upgrade and record
     * pattern.
     */
    private boolean upgradeFrom33() {
        logUpgradeStart(Version.VERSION_33, Version.VERSION_34);
        UpgradeV33ToV34 upgrade = new UpgradeV33ToV34(database);
        boolean upgradeSuccess = upgrade.upgrade();
        if(upgradeSuccess) {
            recordVersion(Version.VERSION_34, database.getIdentityId());
            logUpgradeSuccess(Version.VERSION_34);
        }

        return upgradeSuccess;
    }

    private boolean upgradeFrom34()
    {
        logUpgradeStart(Version.VERSION_34, Version.VERSION_35);
        UpgradeV34ToV35 upgrade = new UpgradeV34ToV35(database);
        boolean upgradeSuccess = upgrade.upgrade();
        if (upgradeSuccess) {
            recordVersion(Version.VERSION_35, database.getIdentityId());
            logUpgradeSuccess(Version.VERSION_35);
        }

        return upgradeSuccess;
    }

    /*
     * Upgrade database from version 37 to version 38
     */
    private boolean upgradeFrom37() {
        logUpgradeStart(Version.VERSION_37, Version.VERSION_38);
        Upgrade37To38 upgrade = new Upgrade37To38(database);
        boolean upgradeSuccess = upgrade.upgrade();

        if (upgradeSuccess) {
            recordVersion(Version.VERSION_38, database.getIdentityId());
            logUpgradeSuccess(Version.VERSION_38);
        }

        return upgradeSuccess;
    }

  /**
   * Static, so no DatabaseVersionCheck instance is needed. Appends one row with the version
   * number, the current time and the identity id as text. Returns false when the row count is not
   * one or on SQLException, which is logged after the statement is closed. A null identityId
   * throws NullPointerException, which this method does not catch.
   */
  public static boolean insertDatabaseVersion(CadmsDB database, Version version, UUID identityId) {

        SQLException exception = null;
        boolean success = true;
        PreparedStatement statement = null;

        try {
            statement = database.prepare("INSERT INTO database_version (version, upgraded, upgraded_from) values (?,?,?)");
            statement.setInt(1, version.versionNumber);
            statement.setTimestamp(2, CadmsDB.toTimestamp(new Date()));
            statement.setString(3, identityId.toString());
            int rows = statement.executeUpdate();
            if (rows != 1) {
                success = false;
            }
        } catch (SQLException sql) {
            exception = sql;
        } finally {
            database.closeQuietly(null, statement);
        }

        if (exception != null) {
            logger.error("error when inserting new database version", exception);
            return false;
        } else {
            return success;
        }
    }

    private static void logUpgradeSuccess(Version v) {
        logger.info("database upgrade successful, upgraded version: " + v);
    }

    private static void logUpgradeStart(Version v1, Version v2) {
        logger.info("start database upgrade from " + v1 + " to " + v2);
    }

}
