/*
 * Opens or creates a file-based H2 database and hands out prepared statements on its single
 * connection. open checks for the database file before connecting. Only when the file was absent
 * does it run the schema script from the classpath and seed the version table with
 * DatabaseUpgrader.LATEST_VERSION. prepare, the StatementSource entry point, may replace the held
 * connection with a new one to the same URL before preparing. close rolls back, compacts the
 * database with SHUTDOWN COMPACT and then closes the connection.
 */
package com.beltavio.db;

import com.beltavio.db.jdbc.JdbcUtil;
import com.beltavio.db.jdbc.StatementSource;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.h2.Driver;

/**
 * Encapsulates a connection to a H2 database.
 * All SQL statements are prepared using {@link #prepare(String)}.
 *
 */
public class H2Database implements StatementSource {

    public static final String DB_FILE_EXTENSION = ".h2.db";

    public static final String COMMENT_PREFIX = "--";

    /**
     * Idle time after which prepare asks the connection whether it is still valid before reusing
     * it; 2 * 60 * 1000 = 120000 ms.
     */
    public static final long CONNECTION_TIMEOUT_MS = 2 * 60 * 1000; // 2 minutes

    private static final Logger log = Logger.getLogger(H2Database.class);

    private long lastUsedMillis;

    private Connection connection;

    private final String url;


    private H2Database(Connection connection, String url) {
        this.connection = connection;
        this.url = url;
    }

    /**
     * @throws ClassNotFoundException should never happen if JAR files are available
     */
    public static H2Database open(File directory, String path) throws ClassNotFoundException {

        // The existence check must come before connect, because connecting to a missing H2
        // database creates it. For directory /data and path pos, the file checked is
        // /data/pos.h2.db.
        File file = new File(directory, path + DB_FILE_EXTENSION);
        boolean exists = file.exists();

        Class.forName(Driver.class.getName());
        log.debug(Driver.class.getName() + " successfully loaded");

        // FILE_LOCK=SOCKET selects H2's socket-based file locking. For the same example, the URL
        // is jdbc:h2:/data/pos;FILE_LOCK=SOCKET.
        String url = "jdbc:h2:" + directory.getAbsolutePath() + "/" + path + ";FILE_LOCK=SOCKET";

        try {
            Connection conn = connect(url);

            if (!exists) {
                log.info("create and initialize database: " + file.getAbsolutePath());
                createSchema(conn);
            }
            else
                log.info("open existing datatbase: " + file.getAbsolutePath());

            return new H2Database(conn, url);
        }
        catch (SQLException e) {

            // A database locked by another process is logged at info level rather than as an
            // error. In every failure case open returns null, so callers must check for it.
            if (e.getMessage().contains("Database may be already in use:"))
                log.info("database in use: " + e.getMessage());
            else
                log.error("could not open database", e);
        }
        catch (IOException e) {
            log.error("could not initialize database", e);
        }

        return null;
    }

    @Override
    @SneakyThrows
    public PreparedStatement prepare(String sql) {
        // reconnect if the connection is missing or closed, or if it has timed out and is no longer valid
        final boolean needsReconnect = connection != null && !connection.isClosed()
                && System.currentTimeMillis() - lastUsedMillis > CONNECTION_TIMEOUT_MS
                ? !connection.isValid(0) : true;
        if (needsReconnect)
            connection = connect(url);
        return connection.prepareStatement(sql);
    }

    public synchronized void close() {
        log.info("start closing database");
        try {
            if (connection != null && !connection.isClosed()) {

                // Uncommitted work is rolled back before SHUTDOWN COMPACT, and the connection is
                // closed only afterwards, since the shutdown statement runs on this same
                // connection.
                connection.rollback();
                shutdownCompact();
                connection.close();
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in closeConnection", e);
        }
        log.info("database connection closed successfully");
    }

    private synchronized void shutdownCompact() {
        try {
            final long before = System.currentTimeMillis();
            Statement shutdown = connection.createStatement();
            shutdown.executeUpdate("SHUTDOWN COMPACT");
            final long after = System.currentTimeMillis();
            log.info("shutdown and compacting database took " + (after-before) + "ms");
        } catch (Exception e) {
            log.error("exception while executing 'shutdown compact'", e);
        }
    }


    private static void createSchema(Connection conn) throws IOException, SQLException {
        String createSchema = JdbcUtil.readResourceText("ddl_create_position_database.sql");
        executeScript(conn, createSchema);
        // Runs after the schema script, so that script must create the database_version table.
        String initialiseDatabaseVersion = "INSERT INTO database_version (version, upgraded) values (" + DatabaseUpgrader.LATEST_VERSION + ", CURRENT_TIMESTAMP())";
        executeScript(conn, initialiseDatabaseVersion);
    }

    private static void executeScript(Connection conn, String createSchema) throws SQLException {
        Statement sql = null;
        try {
            sql = conn.createStatement();
            // The whole script arrives from readResourceText as one line and is passed to a single
            // execute call.
            sql.execute(createSchema);
        }
        finally {
            JdbcUtil.closeQuietly(sql);
        }
    }

    private static Connection connect(String url) throws SQLException {
        final String user = "beltavio";
        final String password = "";
        final Connection connection = DriverManager.getConnection(url, user, password);
        // Auto-commit is switched on for every new connection, including those opened again by
        // prepare.
        connection.setAutoCommit(true);
        return connection;
    }
}
