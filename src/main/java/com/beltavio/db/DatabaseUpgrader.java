/*
 * Compares the highest version recorded in the database_version table with LATEST_VERSION and,
 * when the database is behind, runs numbered upgrade steps one version at a time on the given
 * connection. canUpgrade checks every pending step before upgrade runs any of them. upgrade then
 * applies the steps in ascending order, stops at the first failing step, and either commits the
 * whole run or rolls it back. insertVersionRecord is static, so a version row can also be written
 * without an instance.
 */
package com.beltavio.db;

import com.beltavio.db.jdbc.JdbcUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Checks if the database is up-to-date and performs update actions if required.
 */
public class DatabaseUpgrader {

    private static final Logger log = Logger.getLogger(DatabaseUpgrader.class);

    /**
     * H2Database seeds every newly created database with this version, so a fresh database counts
     * as up to date.
     */
    public static final int LATEST_VERSION = 1;

    private static final int SCHEMA_VERSION = 1;

    private final Connection connection;

    private final String databaseName;

    protected DatabaseUpgrader(Connection connection, String databaseName) {
        this.connection = connection;
        this.databaseName = databaseName;
    }

    public boolean isUpToDate() throws SQLException {
        return getCurrentVersion() == LATEST_VERSION;
    }

    public boolean canUpgrade() throws SQLException {
        boolean canUpgrade = true;
        if (!isUpToDate()) {
            // The loop variable is the version being upgraded from. With a current version of 0
            // and LATEST_VERSION 1, only step 0 is checked, and once one step reports false the
            // result stays false.
            for (int toVersion = getCurrentVersion(); toVersion < LATEST_VERSION; toVersion++)
                canUpgrade = canUpgrade && canUpgradeStep(toVersion) ? true : false;
        }
        return canUpgrade;
    }

    public boolean upgrade() throws SQLException {
        // Both checks run before anything is changed, so an up-to-date database, or one with a
        // step that cannot run, leaves the connection untouched.
        if (isUpToDate())
            throw new IllegalStateException("database is already up-to-date");
        if (!canUpgrade()) {
            throw new RuntimeException("non-silent upgrade not supported yet");
        }

        int toVersion = getCurrentVersion();
        log.info("start upgrading database " + databaseName + " from v" + toVersion + " to v" + LATEST_VERSION);

        boolean upgradeComplete = true;
        // Stops after the first step that returns false, so later steps never run on a partly
        // upgraded schema.
        while (upgradeComplete && toVersion < LATEST_VERSION) {
            boolean isUpgraded = upgradeStep(toVersion);
            upgradeComplete = upgradeComplete && isUpgraded ? true : false;
            if (!isUpgraded) {
                String message = "could not upgrade from version " + toVersion + " to next version, ";
                message += "stop upgrading process and rollback";
                log.error(message);
            }
            toVersion++;
        }
        // Commit and rollback cover every step applied on this connection since its last commit.
        // The assert fires only when assertions are enabled.
        if (upgradeComplete) {
            int currentVersion = getCurrentVersion();
            assert LATEST_VERSION == currentVersion : "required vs. found " + LATEST_VERSION +":"+ currentVersion;
            connection.commit();
            log.info("complete database upgrade successful, current version: v" + currentVersion);
        }
        else {
            connection.rollback();
            log.info("upgrading not successful, performed rollback on partial upgrade");
        }
        return upgradeComplete;
    }

    private boolean upgradeStep(int toVersion) {
        return false;
    }

    private boolean canUpgradeStep(int toVersion) {
        return false;
    }

    /**
     * @return the current version of the database, read from the table 'database_version'
     * @throws java.sql.SQLException
     */
    private int getCurrentVersion() throws SQLException {
        ResultSet rs = null;
        PreparedStatement sql = null;
        try {
            // Only the first row of the descending order is read, so the result is the highest
            // version ever recorded, not the most recent insert.
            final String query = "SELECT version FROM database_version ORDER BY version DESC";
            sql = connection.prepareStatement(query);
            rs = sql.executeQuery();
            rs.next();
            final int version = rs.getInt("version");
            return version;
        }
        finally {
            JdbcUtil.closeQuietly(sql, rs);
        }
    }

    private boolean isValidRange(int f, int t) {
        return false;
    }

    private void recordVersion(int version, UUID uuid) {
        insertVersionRecord(connection, version, uuid);
    }

    /**
     * Writes one row with the version, the current time and the upgrade id's string form.
     * upgradeId must not be null, because its toString is called. An SQLException is logged rather
     * than thrown, so callers cannot tell whether the row was written.
     */
    public static void insertVersionRecord(Connection connection, int version,
                                           UUID upgradeId)  {
        PreparedStatement sql = null;
        try {
            String update = "INSERT INTO database_version (version, upgraded, upgraded_from) values (?,?,?)";
            sql = connection.prepareStatement(update);
            sql.setInt(1, version);
            sql.setTimestamp(2, JdbcUtil.toTimestamp(new Date()));
            sql.setString(3, upgradeId.toString());
            sql.executeUpdate();
        } catch (SQLException e) {
            log.error("error when running DDL script", e);
        }
        finally {
           JdbcUtil.closeQuietly(sql);
        }
    }
}
