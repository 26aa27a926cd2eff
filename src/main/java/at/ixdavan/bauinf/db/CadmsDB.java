/*
 * Wraps one H2 database connection in a process-wide shared object that creates, opens, upgrades
 * and closes the database file. On that connection it offers load, save, search and delete
 * operations for identities, locations, versioned pictures and maps with their geo information,
 * position tracks and POIs. open() builds the instance and keeps it in a static field until
 * close() or reset(); getInstance() hands it out, and prepare() lets other data classes run
 * statements on the same connection. Auto-commit is off, so many write methods leave their changes
 * for the caller to commit or roll back, while savePictureAndCommit, saveMap,
 * deletePictureInfoById, deleteMapById, deleteLocation and removeTrack commit on their own.
 * Picture and map files are stored once per MD5 sum, versions point at them and are renumbered by
 * creation time, and records coming from another database are matched by their created timestamps
 * rather than by ids.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.poi.FileFunction;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiActionType;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiStatusType;
import at.ixdavan.bauinf.db.util.ResultSetReader;
import at.ixdavan.bauinf.db.version.DatabaseVersionCheck;
import at.ixdavan.bauinf.i14y.CoordinateSystem;
import at.ixdavan.bauinf.i14y.ImageReader;
import at.ixdavan.bauinf.i14y.PictureImage;
import at.ixdavan.bauinf.io.IpsParser;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import com.beltavio.db.jdbc.JdbcUtil;
import com.beltavio.db.jdbc.StatementSource;
import com.google.common.cache.CacheBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.h2.Driver;

/**
 * @see DatabaseVersionCheck
 * @see ApplicationSettings
 */
@SuppressWarnings({"UnusedDeclaration", "SameParameterValue"})
public class CadmsDB implements StatementSource {

    // readResource drops every line whose trimmed text starts with this prefix. A "--" that
    // follows code on the same line is kept, because only the start of the line is tested.
    public final static String COMMENT_PREFIX = "--";

    public final static int batchSize = 250;

    // Appended to the JDBC URL as H2's MAX_COMPACT_TIME setting, in milliseconds, when the
    // constructor connects; H2 uses it to limit the time spent compacting the file when the
    // database is closed.
    public static final int compactTimeMs = 5000;

    // A database named N lives in the file N plus this suffix. The constructor tests that file to
    // decide whether to run the creation scripts, and dbNameOf strips the suffix again to get N
    // back, while the JDBC URL uses the path without it.
    public static final String h2FileSuffix = ".h2.db";
    // Built like the data file name, database name plus suffix; isDatabaseLocked looks for this
    // file next to the data file.
    public static final String lockFileSuffix = ".lock.db";
    // Used by the two-argument open() and by the constructor whenever it receives a null name.
    public static final String defaultDbName = "beltavio";

    // md5Hex copies a hex string shorter than 32 characters into the right end of this template,
    // so leading zeros of the digest are kept in the result.
    private final static String zeroMd5Padding = "00000000000000000000000000000000";
    // Number of hex digits in an MD5 sum: 16 digest bytes, two digits each.
    private final static int md5Length = 32;

    private static final Logger log = Logger.getLogger(CadmsDB.class);

    // The shared instance handed out by getInstance(). open() sets it, the constructor points it
    // at itself for the length of a schema upgrade, and close() and reset() clear it.
    private static CadmsDB instance = null;


    // Every map made by createCache() is registered here so clearCaches() can empty all of them in
    // one pass. Vector synchronizes its own methods, so concurrent add calls keep the list intact.
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    private static List<Map<?, ?>> cacheMaps = new Vector<>();

    // The single JDBC connection all statements go through. It runs with auto-commit off after
    // construction; it stays null when the database was locked and becomes null again after
    // closeConnection().
    private Connection connection = null;
    // The identity this instance acts as: it is written into the CREATED_FROM and MODIFIED_FROM
    // columns of rows it creates or changes, and verifyIdentityOnStart makes sure the identity
    // table holds it.
    private UUID identityId = null;


    private String dbName = "";
    // Set to the ".h2.db" file only once opening has finished. readVersion compares it with the
    // requested file to reuse the shared instance; it stays null when the database was locked.
    private File dbFile = null;

    // Fixed when the instance is built. insertGeoInformation writes it as CREATED for every
    // geoinformation row, so all rows inserted during one session share this creation time rather
    // than their own insertion time.
    private Date createdDate = new Date();

    // Set once the connection is open and auto-commit is off; reported by isOpened().
    // closeConnection() does not reset it.
    private boolean opened = false;

    // Started as a daemon thread once the connection is open and closed again by
    // closeConnection(). isPortInUse probes ConnectionController.serverPort to tell a live lock
    // file from a leftover one.
    private ConnectionController controller = null;

    // Upper bound on the number of picture rows and map rows searchAllInfosFiltered puts into the
    // filter.
    private int searchLimit = 15000;


    // True only when the constructor ran to its end without finding a lock. A locked database
    // leaves it false, although open() still stores and returns the instance.
    private boolean ready = false;

    // Supplies the location id that saveTrackData attaches to a saved track; a fresh holder is
    // made in the constructor.
    private ItemIds locationHolder = null;

    // Opens or creates the database in dbDir. The steps run in this order: check the lock file,
    // load the H2 driver and connect, run the creation scripts when the data file was missing,
    // turn auto-commit off, start the controller thread, make sure the identity row exists, and
    // check the schema version, upgrading only when upgrade is true. When the database is locked
    // none of this happens: connection stays null and ready stays false, yet the constructor
    // returns normally.
    private CadmsDB(final String dbDir, String dbName, final UUID currentIdentity, boolean upgrade)
            throws IOException, ClassNotFoundException, SQLException {

        // Assertions only run when the JVM is started with -ea; without it a null argument is not
        // caught here.
        assert (dbDir != null && currentIdentity != null);
        log.debug("CadmsDB() constructor CadmsDB() called");

        this.locationHolder = new ItemIds();
        this.identityId = currentIdentity;
        // Example: with a null name the default name is used, so the constructor looks for the
        // default name plus ".h2.db" and ".lock.db" in dbDir.
        this.dbName = dbName != null ? dbName : defaultDbName;

        File dir = new File(dbDir);

        // database file exists?
        File dbFileCandidate = new File(dir, this.dbName + h2FileSuffix);

        // database locked by other process?
        final boolean isLocked = isDatabaseLocked(dir, this.dbName);

        if (!isLocked) {

            // The existence test happens before connecting, because connecting with an H2 URL
            // creates the database file when it is missing; afterwards a new database could no
            // longer be told apart from an existing one.
            boolean dbFileExists = dbFileCandidate.exists();
            // H2 URLs name the database by its path without the file suffix, so this suffix-less
            // file goes into the URL while dbFileCandidate keeps the suffix for the file checks.
            final File dbFile = new File(dir, this.dbName);

            // Load the H2 JDBC Driver.
            Class.forName("org.h2.Driver");
            log.debug(Driver.class.getName() + " successfully loaded");

            // Example URL: "jdbc:h2:" + the absolute directory and name +
            // ";MAX_COMPACT_TIME=5000", logged in as user "cadms".
            connection = DriverManager.getConnection("jdbc:h2:" + dbFile.getAbsolutePath() + //
                    ";" + "MAX_COMPACT_TIME=" + compactTimeMs, "cadms", "");
            // a new database is created when no database file exists yet
            if (!dbFileExists) {
                // If creating fails, the incomplete database file is removed.
                try {
                    // createDatabase turns auto-commit off itself and restores the previous state,
                    // so it runs before auto-commit is switched off for good below.
                    createDatabase(currentIdentity);
                } catch (IOException whatEver) {
                    deleteFile(dbFileCandidate);
                    throw whatEver;
                } catch (SQLException whatEver) {
                    deleteFile(dbFileCandidate);
                    throw whatEver;
                }
            }

            // Disables the auto-commit mode
            connection.setAutoCommit(false);
            // Marks the connection as open before the controller starts and before the identity
            // and version checks use the connection.
            opened = true;
            controller = new ConnectionController(this);
            // As a daemon thread the controller does not keep the JVM running once the
            // application's other threads have ended.
            controller.setDaemon(true);
            controller.start();

            // Runs after auto-commit is off, which is why verifyIdentityOnStart commits an
            // identity it adds instead of relying on auto-commit.
            verifyIdentityOnStart(currentIdentity);

            // we need an initialized CadmsDB-instance for a DatabaseVersionCheck!
            DatabaseVersionCheck dbVersionCheck = new DatabaseVersionCheck(this,
                    this.connection, this.dbName);
            // The version check works on this connection directly. upgrade is false when reached
            // from readVersion, so reading a version never changes the schema.
            if (!dbVersionCheck.isUpToDate()) {
                if (upgrade) {
                    // During the upgrade the static field points at this object, so anything
                    // reached from upgrade() that calls getInstance() works on this connection.
                    // Coming from open() the saved value is null, because open() only constructs
                    // when no instance exists; it is put back once upgrade() returns.
                    CadmsDB previousInstance = CadmsDB.instance;
                    CadmsDB.instance = this;

                    boolean upgraded = dbVersionCheck.upgrade();
                    // A failed upgrade is only logged; the constructor still completes and marks
                    // the instance ready.
                    if (!upgraded)
                        log.error("database upgrade failed");

                    CadmsDB.instance = previousInstance;
                } else {
                    log.debug("database not up-to-date but not upgraded");
                }
            }

            log.info("successfully opened connection to database: "
                    + dbFile.getAbsolutePath());
            // ready and dbFile are set last, so an exception anywhere above leaves both unset.
            this.ready = true;
            this.dbFile = dbFileCandidate;
        } else {
            log.info("database '" + this.dbName + "' is locked");
        }
    }

    /**
     * Tests if the database is locked by another thread or process. When the
     * connector socket of the {@link ConnectionController} is not in use, but
     * the lock file exists, it will be deleted.
     */
    private synchronized static boolean isDatabaseLocked(File dir, String dbName) {
        // Worked cases: lock file present and port free gives a delete and false; lock file
        // present and port bound gives true; no lock file gives false. The delete result is not
        // checked, so a file that cannot be deleted is still reported as a lock.
        File lockFile = new File(dir, dbName + lockFileSuffix);
        /*
         * If the port is not in use, the file is a leftover, from the last
         * unclosed use of the database.
         */
        if (lockFile.exists() && !isPortInUse())
            lockFile.delete();
        boolean result = lockFile.exists();
        if (result)
            log.debug("database '" + dbName + "' is locked by "
                    + lockFile.getAbsolutePath());
        return result;
    }

    /**
     * Opens a database from a given database file. The database file type is
     * H2-specific.
     * 
     * @param dbFile
     *            an absolute path with '.h2.db' suffix
     */
    public synchronized static CadmsDB open(File dbFile, UUID currentIdentity)
            throws IOException, ClassNotFoundException, SQLException {

        // dbNameOf validates the path first, so a relative path or a wrong suffix fails with
        // IllegalArgumentException before any file is touched; the parent directory then serves as
        // dbDir.
        final String dbName = dbNameOf(dbFile);
        return open(dbFile.getParent(), dbName, currentIdentity);
    }

    /**
     * Reads the database version. If there is no current database instance, new
     * database is opened, and destroyed after reading the version. The version
     * may be null, but this function will never fail.
     */
    public synchronized static DatabaseVersionCheck.Version readVersion(File dbFile) {
        // Stays null when opening or reading fails, which is how failures reach the caller.
        DatabaseVersionCheck.Version result = null;
        String dbName = dbNameOf(dbFile);
        CadmsDB db;
        // File.equals compares path names, so the shared instance is reused only when it was
        // opened through the same path as dbFile.
        if ((CadmsDB.instance != null) && dbFile.equals(CadmsDB.instance.dbFile))
            db = CadmsDB.instance;
        else
            try {
                // A temporary instance gets a random identity and upgrade=false, so the schema is
                // left as it is. Its constructor still runs verifyIdentityOnStart, which adds and
                // commits an identity row for that random UUID.
                db = new CadmsDB(dbFile.getParent(), dbName, UUID.randomUUID(), false);
            } catch (Exception e) {
                log.error("could not open database ( " + dbFile
                        + " ) to retrieve current version");
                db = null;
            }

        if (db != null) {
            DatabaseVersionCheck dbVersionCheck = new DatabaseVersionCheck(db,
                    db.connection, dbName);
            try {
                result = dbVersionCheck.getDatabaseVersion();
            } catch (SQLException e) {
                log.error("could not get current database version");
            } finally {
                // A temporary instance only has its connection closed, so the shared instance
                // field stays set.
                if (db != CadmsDB.instance)
                    db.closeConnection();
            }
        }
        return result;
    }

    private static String dbNameOf(File dbFile) {
        // Only the last path element is inspected, e.g. "x.h2.db" from "/data/x.h2.db".
        String fullFileName = dbFile.getName();
        if (!dbFile.isAbsolute() || !fullFileName.endsWith(h2FileSuffix))
            throw new IllegalArgumentException(
                    "dbFile must be an absolute path with '.h2.db' suffix");
        // Example: "beltavio.h2.db" gives "beltavio".
        return fullFileName.substring(0, fullFileName.indexOf(h2FileSuffix));
    }

    public synchronized static CadmsDB open(String dbDir, UUID currentIdentity)
            throws IOException, ClassNotFoundException, SQLException {
        // Uses the default database name, so the data file is the default name plus ".h2.db"
        // inside dbDir.
        return open(dbDir, defaultDbName, currentIdentity);
    }

    /**
     * Opens a database in a directory. The instance will be shared with later
     * calls. A shared instance can be closed by calling {@link CadmsDB#close()}.
     */
    public synchronized static CadmsDB open(String dbDir, String dbName,
            UUID currentIdentity) throws IOException, ClassNotFoundException,
            SQLException {
        // A second open() returns the existing instance unchanged and only logs an error, even
        // when the directory, name or identity differ from the first call.
        if (CadmsDB.instance == null) {
            CadmsDB.instance = new CadmsDB(dbDir, dbName, currentIdentity, true);
            // Runs after the field is set, so any settings code that reaches the database through
            // getInstance() sees the new instance.
            ApplicationSettings.syncMobileAppSettings();
        } else {
            log.error("database init(..) is called although the database is already initialized!");
        }
        return CadmsDB.instance;
    }

    @SuppressWarnings("unchecked")
    public synchronized static <K, V> Map<K, V> createCache() {
        // Builds a Guava cache with soft values: the garbage collector may drop entries under
        // memory pressure, so a get can return null for a key put earlier. Concurrency level 1
        // gives a single internal segment. The map is registered for clearCaches() and returned
        // unchecked as Map<K, V>.
        ConcurrentMap result = CacheBuilder.newBuilder().concurrencyLevel(1).softValues()
                .build().asMap();
        cacheMaps.add(result);
        return result;
    }

    public synchronized static void clearCaches() {
        // Each registered map is emptied but stays registered, so later puts into it are cleared
        // by the next call too.
        for (Map<?, ?> map : cacheMaps)
            map.clear();
    }

    // Drops the shared instance without closing its connection. close() closes it.
    public static void reset() {
        // Not synchronized, unlike close(); the connection of the dropped instance stays open.
        instance = null;
        clearCaches();
    }


    public static CadmsDB getInstance() {
        // Throws IllegalStateException instead of returning null when no instance is open;
        // isInitialized() tests the same condition without throwing.
        if (instance == null)
            throw new IllegalStateException("Database Instance not available.");
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    // Looks up the application text of type LAST_APP_CHANGE_TIMESTAMP, creating it when it is
    // missing, and stores the current time in the pattern "yyyy-MM-dd HH-mm-ss Z", with hyphens
    // between the time fields and the zone offset at the end. Any exception from save() is logged
    // and reported as false; commit() is not called in this method.
    public boolean updateAppChangeTimestamp() {
        // Touches the timestamp of application changes.
        AppText timestampText = AppText.findByType(AppTextFunction.TYPE.LAST_APP_CHANGE_TIMESTAMP);
        if (timestampText == null)
            timestampText = new AppText(AppTextFunction.TYPE.LAST_APP_CHANGE_TIMESTAMP, "");
        timestampText.setText(new SimpleDateFormat("yyyy-MM-dd HH-mm-ss Z").format(new Date()));
        boolean result;
        try {
            result = timestampText.save();
        } catch (Exception e) {
            log.error("could not update last app change timestamp", e);
            result = false;
        }
        return result;
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public PreparedStatement prepare(String sql) {
        try {
            // StatementSource's prepare declares no SQLException, so a failure is rethrown
            // unchanged through sneakyThrow and callers that catch SQLException still receive the
            // original exception. Each call makes a new statement, which the methods here release
            // with closeQuietly in finally blocks.
            return connection.prepareStatement(sql);
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Adds the current identity to the database if it is not stored yet.
     * 
     * @param uuid
     *            the current identity
     */
    private void verifyIdentityOnStart(UUID uuid) {
        // The new identity is committed at once, so a later rollback of the caller's work does not
        // remove it. Any failure is only logged and startup continues.
        try {
            Identity identity = this.findIdentity(uuid);
            if (identity == null) {
                this.addDummyIdentity(uuid);
                this.commit();
                log.info("new identity added: " + uuid);
            } else {
                log.info("identity exists: " + uuid);
            }
        } catch (Exception e) {
            log.error("verifyAndSetIdentityOnStart() failed in CadmsDB", e);
        }
    }

    public ItemIds getLocationHolder() {
        return locationHolder;
    }

    // Returns true when the file was already absent or was deleted, false only when delete()
    // fails.
    private static boolean deleteFile(File file) {
        boolean result = !file.exists();
        if (!result)
            return file.delete();
        return result;
    }

    private void createDatabase(UUID currentIdentity) throws IOException, SQLException {
        // Saved so the caller's auto-commit mode can be restored at the end.
        boolean autoCommitState = connection.getAutoCommit();
        connection.setAutoCommit(false);
        // The savepoint object is not kept; on an IOException the argumentless rollback() undoes
        // the whole transaction.
        connection.setSavepoint();
        IOException failure = null;
        try {
            // The scripts run in a fixed order: the table definitions, then the manually created
            // constraints, then the fill data. The identity and the version row follow, and all of
            // it is committed in one step.
            String script = readScript("ddl_create_database.sql");
            executeScript(script, false);
            script = readScript("ddl_add_manually_created_constraints.sql");
            executeScript(script, false);
            script = readScript("ddl_fill_database.sql");
            executeScript(script, false);
            addDummyIdentity(currentIdentity);
            // Records CURRENT_VERSION as the schema version, so a freshly created database passes
            // the version check in the constructor without an upgrade.
            DatabaseVersionCheck.insertDatabaseVersion(this,
                    DatabaseVersionCheck.CURRENT_VERSION, currentIdentity);
            connection.commit();
        } catch (IOException whatEver) {
            failure = whatEver;
            connection.rollback();
        }
        connection.setAutoCommit(autoCommitState);
        if (failure != null)
            throw failure;
    }

    // The whole script text goes into one prepared statement and one executeUpdate call. With
    // setSavepoint true a savepoint must be set first, success is committed, and an SQLException
    // rolls back the entire transaction, because rollback() takes no savepoint. With false nothing
    // is committed or rolled back here. In both cases the SQLException is rethrown unchecked after
    // the statement is closed.
    public void executeScript(String sql, boolean setSavepoint) {
        SQLException failure = null;
        PreparedStatement stmt = null;
        try {
            // setSavepoint() returns false only when there is no connection.
            if (setSavepoint && !setSavepoint())
                throw new RuntimeException("could not set save point");
            stmt = prepare(sql);
            stmt.executeUpdate();
            if (setSavepoint)
                commit();
        } catch (SQLException e) {
            failure = e;
            if (setSavepoint) {
                rollback();
                log.info("rollback when running DDL script threw exception");
            }
        } finally {
            closeQuietly(null, stmt);
        }

        if (failure != null)
            throw sneakyThrow(failure);
    }

    // Resolved against the package of this object's runtime class, so the scripts must sit in that
    // package's resource folder.
    public String readScript(String name) throws IOException {
        return readResource(name, getClass());
    }

    // Lines are trimmed, blank and "--" lines dropped, and the rest joined with single spaces into
    // one line. Example: "CREATE TABLE a (", "-- note", "  id INT);" become "CREATE TABLE a ( id
    // INT); ". A name without a leading slash is resolved relative to clazz's package, and the
    // bytes are decoded as UTF-8.
    public static String readResource(String name, Class<?> clazz) throws IOException {
        InputStream in = clazz.getResourceAsStream(name);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in,
                Charset.forName("UTF-8")));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith(COMMENT_PREFIX))
                sb.append(line).append(' ');
        }
        return sb.toString();
    }

    /**
     * @return true if the port of the {@link ConnectionController} is already
     *         in use
     */
    private static boolean isPortInUse() {
        // Starts as true so any failure below counts as in use.
        boolean result = true;
        ServerSocket socket;
        try {
            // Binding a server socket to the controller's port succeeds only when no other socket
            // holds it; the socket is closed straight away. Any exception, not only a failed bind,
            // leaves the result at true.
            socket = new ServerSocket(ConnectionController.serverPort);
            socket.close();
            result = false;
        } catch (Exception notUsed) {
            // nothing to do
        }
        return result;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isOpened() {
        return opened;
    }

    public static Date toDate(Timestamp timestamp) {
        return JdbcUtil.toDate(timestamp);
    }

    public static Timestamp toTimestamp(Date date) {
        return JdbcUtil.toTimestamp(date);
    }

    public static final UUID getUuid(ResultSet in, String column)
            throws SQLException {
        // SQL NULL maps to null; a non-UUID string makes UUID.fromString throw
        // IllegalArgumentException.
        final String s = in.getString(column);
        return (s != null) ? UUID.fromString(s) : null;
    }

    public static final Integer getInteger(ResultSet in, String column)
            throws SQLException {
        // getInt gives 0 for SQL NULL, so wasNull() right after it is what separates NULL from a
        // stored 0.
        final Integer result = in.getInt(column);
        return (in.wasNull()) ? null : result;
    }

    // Returns null both when the identity row is missing and when the query fails; the failure is
    // only logged.
    protected synchronized Identity loadCurrentIdentity() {
        Identity uuid = null;
        try {
            uuid = this.findIdentity(identityId);
        } catch (SQLException e) {
            log.error("could not load identity", e);
        }
        return uuid;
    }

    // Order: uncommitted work is rolled back first, then H2's SHUTDOWN closes the database, then
    // the JDBC connection is closed and the controller stopped. With a null or already closed
    // connection everything is skipped, so a repeated call only logs. The final message is logged
    // even after an SQLException.
    public synchronized void closeConnection() {
        log.info("start closing database");
        try {
            if ((this.connection != null) && !this.connection.isClosed()) {
                this.rollback();
                this.shutdownCompact();
                this.connection.close();
                this.connection = null;

                if (controller != null) {
                    controller.close();
                    controller = null;
                } else {
                    log.error("controller was null when closeConnection() has been called");
                }
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in closeConnection", e);
        }
        log.info("database connection closed successfully");
    }

    // Unlike reset(), closes the connection before clearing the shared field; the caches are not
    // cleared here.
    public synchronized void close() {
        closeConnection();
        instance = null;
    }

    // Executes a plain SHUTDOWN and logs how long it took. Any exception is logged and swallowed
    // so closeConnection can go on closing the connection.
    private synchronized void shutdownCompact() {
        try {
            long start = System.currentTimeMillis();
            connection.createStatement().executeUpdate("SHUTDOWN");
            long end = System.currentTimeMillis();
            log.info("shutdown and compacting database took " + (end - start) + "ms");
        } catch (Exception e) {
            log.error("exception while executing 'shutdown compact'", e);
        }
    }

    // Returns false instead of throwing when the commit fails; callers that ignore the result,
    // such as savePictureAndCommit, do not learn of the failure.
    public synchronized boolean commit() {
        boolean result = false;
        try {
            connection.commit();
            result = true;
        } catch (SQLException e) {
            log.error("SQL statement failed in commit", e);
        }
        return result;
    }

    // A null connection, after closing or for a locked database, is skipped silently; failures are
    // only logged.
    public synchronized void rollback() {
        log.debug("start rollingback()");
        try {
            if (connection != null) {
                connection.rollback();
                log.info("rollback successful");
            }
        } catch (SQLException e) {
            log.error("rollback failed", e);
        }
    }

    /**
     * Rolls back all changes done by the {@code pointInTime} savepoint.
     */
    public synchronized boolean rollbackTo(Savepoint pointInTime) {
        // Returns false when the connection is null or the rollback throws; the savepoint must
        // have been created on this connection.
        boolean result = false;
        try {
            if (connection != null) {
                connection.rollback(pointInTime);
                result = true;
                log.warn("performed rollback to savepoint: " + pointInTime.getSavepointName());
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in rollback to savepoint: " + pointInTime.toString(), e);
        }
        return result;
    }

    /**
     * Issues a BACKUP TO statement.
     *
     * @param backupFile file with a path to where the backup should be written
     * @return {@code true} in case the backup has no issue
     * @throws SQLException in case of a problem with the statement
     */
    public synchronized boolean backupTo(final File backupFile) throws SQLException {
        // An existing target file is refused before any SQL runs, so an earlier backup is never
        // overwritten by this call.
        if (backupFile.exists()) {
            throw new IllegalArgumentException("the given file already exists: " + backupFile.getAbsolutePath());
        }

        final PreparedStatement statement = prepare("BACKUP TO ?");
        try {
            // The absolute path is bound as a parameter, so it needs no quoting in the SQL text.
            // Any SQL failure propagates; a normal return is always true.
            statement.setString(1, backupFile.getAbsolutePath());
            statement.execute();
        } finally {
            closeQuietly(null, statement);
        }
        return true;
    }

    // Only reports whether a savepoint was created; the Savepoint object itself is not handed out,
    // and a null connection yields false. SQL errors propagate unchecked through sneakyThrow.
    public synchronized boolean setSavepoint() {
        Savepoint pointInTime = null;
        try {
            if (connection != null) {
                pointInTime = connection.setSavepoint();
                log.debug("savepoint set");
            }
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
        return pointInTime != null;
    }

    // The new id is max(id)+1, computed inside the INSERT itself. On an empty ident_type table max
    // is NULL, so the expression is NULL as well.
    private void insertIdentType(final String label, final String description)
            throws SQLException {
        final Date current = new Date();

        PreparedStatement prep = null;
        try {
            prep = this
                    .prepare("INSERT INTO ident_type ( ID, CREATED, label, description) "
                            + "VALUES ((select max(id)+1 from ident_type)"
                            + ",?, ? , ?)");
            prep.setTimestamp(1, new Timestamp(current.getTime()));
            prep.setString(2, label);
            prep.setString(3, description);
            prep.executeUpdate();
        } finally {
            closeQuietly(null, prep);
        }
    }

    // Label and description must match exactly. With a null argument the "= ?" test is never true
    // in SQL, so null is returned. When several rows match, the last one read wins.
    private Integer findIdentTypeId(final String label, final String description)
            throws SQLException {
        ResultSet rs = null;
        PreparedStatement query = null;
        Integer result = null;
        try {
            query = this.prepare("SELECT id from ident_type where "
                    + "label = ? and description = ? ");
            query.setString(1, label);
            query.setString(2, description);
            rs = query.executeQuery();
            while (rs.next()) {
                result = rs.getInt("id");
            }
        } finally {
            closeQuietly(rs, query);
        }

        return result;
    }

    // No type label or description is given, so insertIdentity ends with type_id 0 for this
    // identity.
    private void addDummyIdentity(UUID currentIdentity) throws SQLException {
        this.insertIdentity(currentIdentity, "Dummy", "automatic generated",
                null, null, null);
    }

    /*
     * saves an Identity in the db, if it already exists the identity is not
     * saved
     */
    public synchronized void saveIdentity(Identity identity) throws SQLException {
        // Skipped when the identity or its id is null or when the row already exists, so saving
        // twice neither fails nor updates; updateIdentity handles changes.
        if (identity != null) {
            UUID identityId = identity.getIdentityId();
            if ((identityId != null) && (this.findIdentity(identityId) == null))
                this.insertIdentity(identity.getIdentityId(), identity.getLabel(),
                        identity.getDescription(), identity.getTypeLabel(),
                        identity.getTypeDescription(), identity.getCreated());
        }
    }

    /*
     * inserts an identity, the identity type is added when it does not exist
     */
    protected synchronized void insertIdentity(UUID uuid, String label,
            String description, String typeLabel, String typeDescription,
            Date addedDate) throws SQLException {
        // A null addedDate becomes the current time.
        PreparedStatement prep = null;
        Integer typeId;
        final Date current = new Date();

        if (addedDate == null)
            addedDate = current;

        // Type resolution: look the type up, insert it when missing and a label is given, look it
        // up again for the new id, and fall back to 0 when there is still none. Example: a null
        // typeLabel finds nothing, inserts nothing and stores type_id 0.
        typeId = this.findIdentTypeId(typeLabel, typeDescription);

        if ((typeId == null) && (typeLabel != null)) {
            this.insertIdentType(typeLabel, typeDescription);
            typeId = this.findIdentTypeId(typeLabel, typeDescription);
        }
        if (typeId == null)
            typeId = 0;
        try {
            // The UUID is written into the SQL text as a quoted literal, while the timestamp,
            // label, description and type id are bound as parameters.
            prep = this.prepare("INSERT INTO identity ( ID, CREATED, label, description, type_id) "
                    + "VALUES ('"
                    + uuid
                    + "',"
                    + "?, ?"
                    + " , "
                    + "?" + " , ?)");
            prep.setTimestamp(1, new Timestamp(addedDate.getTime()));
            prep.setString(2, label);
            prep.setString(3, description);
            prep.setInt(4, typeId);
            prep.executeUpdate();
        } finally {
            closeQuietly(null, prep);
        }
    }

    // Only label, description and type label are passed on; created and modified dates of the
    // identity object are not written.
    public synchronized void updateIdentity(Identity identity) throws SQLException {
        this.updateIdentityLabels(identity.getIdentityId(), identity.getLabel(),
                identity.getDescription(), identity.getTypeLabel());
    }

    // The stored row must exist, and its label, description and type label are dereferenced for
    // the comparison, so they must be non-null. Nothing is written when all three equal the new
    // values.
    protected synchronized void updateIdentityLabels(UUID currentIdentity,
            String newIdentityLabel, String newDescription, String newType)
            throws SQLException {
        PreparedStatement prep = null;
        Date modifiedDate = new Date();

        Identity oldIdentity = this.findIdentity(currentIdentity);
        if ((oldIdentity.getLabel().equals(newIdentityLabel) == false)
                || (oldIdentity.getDescription().equals(newDescription) == false)
                || (oldIdentity.getTypeLabel().equals(newType) == false)) {
            try {
                prep = this
                        .prepare("UPDATE identity SET  label = ?, description = ?, type_id = (select id from ident_type where label = ?"
                                + "), MODIFIED = ? WHERE id = '"
                                + currentIdentity + "' ");
                prep.setString(1, newIdentityLabel);
                prep.setString(2, newDescription);
                prep.setString(3, newType);
                prep.setTimestamp(4, new Timestamp(modifiedDate.getTime()));
                prep.executeUpdate();
            } finally {
                closeQuietly(null, prep);
            }
        }
    }

    // A null id or a missing row skips the delete; the delete goes out as a batch with a single
    // entry.
    protected synchronized void deleteIdentity(Identity identity)
            throws SQLException {
        PreparedStatement prep = null;
        UUID currentIdentity = identity.getIdentityId();

        if (currentIdentity != null) {
            PreparedStatement query = null;
            ResultSet rs = null;
            try {
                query = this
                        .prepare("SELECT count(id) count from identity where id = '"
                                + currentIdentity
                                + "' ");
                rs = query.executeQuery();
                int count = 0;
                while (rs.next()) {
                    count = rs.getInt("count");
                }
                if (count > 0) {
                    prep = this
                            .prepare("DELETE from identity where id = '"
                                    + currentIdentity
                                    + "' ");
                    prep.addBatch();
                    prep.executeBatch();
                }
            } finally {
                closeQuietly(rs, query);
                closeQuietly(null, prep);
            }
        }
    }

    protected synchronized void updateIdentityModified(Identity identity, Date date)
            throws SQLException {
        PreparedStatement query = null;
        UUID currentIdentity = identity.getIdentityId();
        Date modifiedDate;

        // A null date means the current time; otherwise the given date is written as MODIFIED.
        if ((identity == null) || (date == null)) {
            if ((identity != null) && (date == null))
                modifiedDate = new Date();
            else
                modifiedDate = null;
        } else
            modifiedDate = date;

        try {
            query = this.prepare("UPDATE identity SET MODIFIED = ? WHERE id = '"
                    + currentIdentity
                    + "' ");
            query.setTimestamp(1, new Timestamp(modifiedDate.getTime()));
            query.executeUpdate();
        } finally {
            closeQuietly(null, query);
        }
    }

    public synchronized IdentityStore loadAllIdentities() throws SQLException {
        return searchIdentities(null);
    }

    // A null filter is replaced by a new DataCache, and its words drive the query built below.
    public synchronized IdentityStore searchIdentities(DataCache locationFilter) throws SQLException {
        ResultSet rs = null;
        final IdentityStore result = new IdentityStore();
        DataCache filter = (locationFilter == null) ? new DataCache() : locationFilter;

        /*
         * 1=1 entspricht TRUE.
         */
        String strWhere = " 1=1 ";
        String desc = "";
        String id = "";
        String labelAll = "";
        String label = "";
        String words = "";

        // For each word a "like '%word%'" test per column is appended, joined by " or ", with
        // single quotes doubled so the word cannot end the SQL literal. The join test compares
        // references: each variable holds the interned "" literal until its first append, so only
        // the first word gets no " or ". Example: words "ab" and "c" give label "upper(label) like
        // upper('%ab%') or upper(label) like upper('%c%')".
        for (String word : filter.getWords()) {
            String escaped = String.valueOf(word).replace("'", "''");
            // The raw, unescaped words are concatenated without separators; the result is only
            // used to detect a wildcard search below.
            words = words + word;
            String idJoin = (id == "") ? "" : " or ";
            String descJoin = (desc == "") ? "" : " or ";
            label = label + ((label == "") ? "" : " or ") + "upper(label) like upper('%" + escaped + "%')";
            desc = desc + descJoin + "upper(description) like upper('%" + escaped + "%')";
            id = id + idJoin + "upper(id) like upper('%" + escaped + "%')";
            labelAll = labelAll + ((labelAll == "") ? "" : " and ") + "upper(label) like upper('%" + escaped + "%')";
        }

        // "*", "?", "%" or no words at all select match-all: label and id become " 1=1 " while
        // strWhere keeps its " 1=1 ", so every identity is returned. Otherwise the query is label
        // match or description match or id match. Example: words "a" and "b" concatenate to "ab",
        // which is a real search.
        if (!words.equals("*") && !words.equals("?")
                && !words.equals("%") && !words.equals("")) {
            strWhere = desc;
        } else {
            id = " 1=1 ";
            label = " 1=1 ";
        }

        PreparedStatement prep = null;
        try {
            prep = this
                    .prepare("SELECT id from identity where "
                            + label
                            + " or "
                            + strWhere
                            + " or " + id + " ");
            rs = prep.executeQuery();
            while (rs.next()) {
                // Each hit costs another query through findIdentity; an identity whose type has no
                // ident_type row comes back as null there.
                result.storeIdentity(this.findIdentity(UUID.fromString(rs.getString("id"))));
            }
        } finally {
            closeQuietly(rs, prep);
        }

        return result;
    }

    // The query joins ident_type, so an identity whose type_id has no ident_type row is not found
    // and null is returned. The id of the result is the UUID passed in, not the column value.
    public synchronized Identity findIdentity(UUID currentIdentity)
            throws SQLException {
        PreparedStatement prep = null;
        ResultSet rs = null;
        Identity result = null;
        try {
            prep = this
                    .prepare("SELECT i.id id, i.label, i.description description, i.created created, i.modified modified, it.label type_label, it.description type_description from identity i, ident_type it where i.type_id = it.id and i.id = '"
                            + currentIdentity + "'");
            rs = prep.executeQuery();
            while (rs.next()) {
                String label = rs.getString("label");
                String description = rs.getString("description");
                String typeLabel = rs.getString("type_label");
                String typeDescription = rs.getString("type_description");
                Date created = toDate(rs.getTimestamp("created"));
                Date modified = toDate(rs.getTimestamp("modified"));

                result = new Identity(currentIdentity, label, description,
                        created, modified, typeLabel, typeDescription);
            }
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    public synchronized void updatePictureInfo(PictureInfo pictureInfo) throws SQLException {
        updatePictureInfoFields(pictureInfo.getPicturesId(), pictureInfo.getLabel(),
                pictureInfo.getDescription());
    }

    public synchronized UUID getIdentityId() {
        return this.identityId;
    }

    // MODIFIED is set to now and MODIFIED_FROM to this instance's identity; the picture info id is
    // inlined into the SQL text.
    private void updatePictureInfoFields(Integer pictureId, String label, String description)
            throws SQLException {
        PreparedStatement prep = null;
        Date modifiedDate = new Date();

        try {
            prep = this
                    .prepare("UPDATE picture_info SET  label = ?, description = ?, "
                            + "MODIFIED = ?, MODIFIED_FROM = '" + this.identityId
                            + "' WHERE id = " + pictureId + " ");
            prep.setString(1, label);
            prep.setString(2, description);
            prep.setTimestamp(3, new Timestamp(modifiedDate.getTime()));
            prep.executeUpdate();
        } finally {
            closeQuietly(null, prep);
        }
    }

    // The deleted column follows updateRelationTimestamps: true writes the same time as modified,
    // which deleteLocation uses to mark a location deleted, while false writes NULL, so a save
    // through saveLocationWith also clears an earlier deleted mark. A missing local origin stores
    // NULL in both coordinate columns. Any exception is logged and not rethrown, so callers cannot
    // tell whether the row changed.
    private void updateLocation(Location location, boolean updateRelationTimestamps) {
        Timestamp modified = toTimestamp(new Date());
        PreparedStatement statement = null;
        try {
            final String query = "UPDATE location "
                    + "SET label = ?, type_id = ?, description = ?, modified = ?, modified_from = ?, deleted = ?, "
                    + " local_origin_latitude = ?, local_origin_longitude = ? "
                    + "WHERE id = ?";
            statement = prepare(query);
            statement.setString(1, location.getLabel());
            statement.setInt(2, location.getTypeId());
            statement.setString(3, location.getDescription());
            statement.setTimestamp(4, modified);
            statement.setString(5, this.identityId.toString());
            if (updateRelationTimestamps)
                statement.setTimestamp(6, modified);
            else
                statement.setNull(6, Types.TIMESTAMP);
            final UtmCoordinate localOrigin = location.getLocalOrigin();
            if (localOrigin != null) {
                statement.setDouble(7, localOrigin.getLatitude());
                statement.setDouble(8, localOrigin.getLongitude());
            } else {
                statement.setNull(7, Types.DOUBLE);
                statement.setNull(8, Types.DOUBLE);
            }
            statement.setInt(9, location.getId());
            statement.executeUpdate();
        } catch (Exception e) {
            log.error("could not update location", e);
        } finally {
            closeQuietly(null, statement);
        }
    }

    // The row is found by its created timestamp, not by its id, so every map version row with that
    // created time gets the number; renumberMapVersions depends on this.
    private void updateMapVersion(DbMap mapAdded) throws SQLException {
        PreparedStatement prep = null;
        try {
            prep = this
                    .prepare("UPDATE map_versions SET  version_nr = ?  WHERE created = ? ");
            prep.setInt(1, mapAdded.getVersionNumber());
            prep.setTimestamp(2, new Timestamp(mapAdded.getCreated().getTime()));
            prep.executeUpdate();
        } finally {
            closeQuietly(null, prep);
        }
    }

    // Like updateMapVersion, the row is matched by its created timestamp, so all picture versions
    // sharing that time receive the same number.
    private void updatePictureVersion(Picture pictureAdded)
            throws SQLException {
        PreparedStatement prep = null;
        try {
            prep = this
                    .prepare("UPDATE picture_version SET  version_nr = ?  WHERE created = ? ");
            prep.setInt(1, pictureAdded.getVersionNumber());
            prep.setTimestamp(2, new Timestamp(pictureAdded.getCreated().getTime()));
            prep.executeUpdate();
        } finally {
            closeQuietly(null, prep);
        }
    }

    public synchronized void updateMapInfo(MapInfo mapInfo) throws SQLException {
        this.updateMapInfoFields(mapInfo.getMapId(), mapInfo.getLabel(),
                mapInfo.getDescription());
    }

    private void updateMapInfoFields(Integer mapId, String label, String description)
            throws SQLException {
        PreparedStatement prep = null;
        Date modifiedDate = new Date();

        try {
            prep = this.prepare("UPDATE map_info SET  label = ?, description = ?, "
                    + "MODIFIED = ?, MODIFIED_FROM = '"
                    + this.identityId + "' WHERE id = " + mapId + " ");
            prep.setString(1, label);
            prep.setString(2, description);
            prep.setTimestamp(3, new Timestamp(modifiedDate.getTime()));
            prep.executeUpdate();
        } finally {
            closeQuietly(null, prep);
        }
    }

    // Same work as savePictureAndCommit, but commit or rollback is left to the caller.
    public synchronized Picture savePicture(Picture picture) throws SQLException {
        return savePictureInternal(picture);
    }

    /**
     * Saves the picture and commits, the changes are rolled back on failure.
     */
    public synchronized Picture savePictureAndCommit(Picture picture) throws SQLException {
        // Only the save is inside the try; commit()'s boolean result is not checked.
        Picture result;
        try {
            result = savePictureInternal(picture);
        } catch (Exception failure) {
            rollback();
            log.error("statement failed in savePicture", failure);
            // Rethrowing the caught Exception compiles because Java's precise rethrow knows the
            // try block can only throw SQLException or unchecked exceptions.
            throw failure;
        }
        commit();
        return result;
    }

    // A picture without a pictures id becomes a new picture info; otherwise it is saved as a
    // possible new version of the existing info. The result is reloaded from the database and is
    // the version with the highest number.
    private Picture savePictureInternal(Picture pictureAdded) throws SQLException {
        // Constant true: when the geo information is unchanged, a version is added even without a
        // new file.
        boolean newVersionAlways = true;
        Integer pictInfId;
        PictureInfo oldInfo;
        boolean newPicCreated;
        Integer pictInfo;

        pictInfId = pictureAdded.getPicturesId();

        if (pictInfId == null) { // information + picture
            // A new PictureInfo holding only this picture is built, so insertPictureInfo stores
            // the info row, the file, one version with its geo rows and renumbers it to version 1.
            oldInfo = new PictureInfo(pictureAdded.getLabel(), pictureAdded.getDescription());
            oldInfo.addPicture(pictureAdded);
            pictInfo = this.insertPictureInfo(oldInfo);
        } else {
            // check if label or description has changed.
            oldInfo = this.getPictureInfoLight(pictureAdded.getPicturesId().intValue());
            if (!oldInfo.getLabel().equals(pictureAdded.getLabel()) || //
                    !oldInfo.getDescription().equals(pictureAdded.getDescription()))
                updatePictureInfoFields(pictureAdded.getPicturesId(), pictureAdded.getLabel(),
                        pictureAdded.getDescription());
            PictureFile pictureFileAdded = pictureAdded.getPictureFile();

            // check if picture file is new.
            if (pictureFileAdded != null) {
                // storePictureFileBytes returns an existing file id when the MD5 sum matches, so
                // resending the same image stores no second copy but still counts as a new file
                // here.
                pictureAdded.setPictureFileId(this
                        .storePictureFileBytes(pictureFileAdded.getImage()));
                newPicCreated = true;
            } else {
                newPicCreated = false;
            }
            // a new version is added if the geo-infos are unchanged, or if they changed together with the file
            boolean createVersion = !oldInfo.getLatestPicture().getAllGeoInformation().equals(
                    pictureAdded.getAllGeoInformation()) ? newPicCreated : newVersionAlways;
            if (createVersion) {
                // The version number carried by pictureAdded may equal an existing one;
                // renumberPictureVersions afterwards reassigns 1..n by creation time, and because
                // this version is created now it ends up with the highest number.
                Integer pictVersId = this.insertPictureVersion(pictureAdded, false);
                for (GeoInformation geoInfo : pictureAdded.getAllGeoInformation()) {
                    geoInfo.setPictureVersionId(pictVersId.intValue());
                    // Clearing the geo id makes each entry a new row with a fresh sequence id, so
                    // the geo rows of the previous version stay attached to that version.
                    geoInfo.setGeoInfoId((Integer) null);
                    this.insertGeoInformation(geoInfo);
                }
                // Only the created date of oldInfo is used, to reload the info with all its
                // versions.
                this.renumberPictureVersions(oldInfo);
            }
            pictInfo = null;
        }
        // For a new info the inserted id is used, otherwise the given one; getPicture then loads
        // the highest version number.
        return this.getPicture((pictInfo == null ? pictInfId : pictInfo).intValue());
    }

    // Order: the info row first, for its id; then per version the file (deduplicated by MD5), the
    // version row and its geo rows linked to that version; finally the version numbers are
    // reassigned 1..n by creation time. Every version must carry a picture file. Nothing is
    // committed here.
    public synchronized Integer insertPictureInfo(PictureInfo pictureInfo)
            throws SQLException {
        Integer pictureInfoAddedId = this.insertPictureInfoRow(pictureInfo);
        for (Picture pictureAdded : pictureInfo.getPictureVersions()) {
            pictureAdded.setPicturesId(pictureInfoAddedId);
            pictureAdded.setPictureFileId(storePictureFileBytes(pictureAdded.getPictureFile().getImage()));
            Integer pictVersId = insertPictureVersion(pictureAdded, false);
            for (GeoInformation geoInfo : pictureAdded.getAllGeoInformation()) {
                geoInfo.setPictureVersionId(pictVersId.intValue());
                insertGeoInformation(geoInfo);
            }
        }
        // The info is reloaded only to supply the created date that renumberPictureVersions uses
        // to find it again.
        renumberPictureVersions(getPictureInfo(pictureInfoAddedId.intValue()));
        return pictureInfoAddedId;
    }

    // Same flow as insertPictureInfo, but no geo information is written for the map versions here.
    public synchronized Integer insertMapInfo(MapInfo mapInfo) throws SQLException {
        Integer mapInfoAddedId = this.insertMapInfoRow(mapInfo);
        for (DbMap mapAdded : mapInfo.getMapVersions()) {
            mapAdded.setMapsId(mapInfoAddedId);
            mapAdded.setMapFileId(this.storeMapFileBytes(mapAdded.getMapFile().getMapData()));
            this.insertMapVersion(mapAdded, false);
        }
        renumberMapVersions(getMapInfo(mapInfoAddedId.intValue()));
        return mapInfoAddedId;
    }

    // Reloads the info by created date so the numbering sees the current rows, sorts the versions
    // by creation time through a TreeMap and writes 1, 2, 3, and so on. Example: versions created
    // at t3, t1, t2 become t1 = 1, t2 = 2, t3 = 3. Two versions with the same created time
    // collapse into one TreeMap entry, and updateMapVersion then gives both rows, matched by that
    // time, the same number.
    protected synchronized void renumberMapVersions(MapInfo oldInfo)
            throws SQLException {
        MapInfo freshInfo = loadMapInfoByCreated(oldInfo.getCreated());
        TreeMap<Date, DbMap> remap = new TreeMap<>();
        for (DbMap map : freshInfo.getMapVersions()) {
            remap.put(map.getCreated(), map);
        }

        int newMapNum = 1;
        for (Map.Entry<Date, DbMap> mapEntry : remap.entrySet()) {
            mapEntry.getValue().setVersionNumber(newMapNum);
            this.updateMapVersion(mapEntry.getValue());
            newMapNum++;
        }
    }

    // Same numbering scheme as renumberMapVersions, applied to picture_version rows.
    protected synchronized void renumberPictureVersions(PictureInfo oldInfo)
            throws SQLException {
        PictureInfo freshInfo = loadPictureInfoByCreated(oldInfo.getCreated());
        TreeMap<Date, Picture> remap = new TreeMap<>();
        for (Picture pictureIter : freshInfo.getPictureVersions()) {
            remap.put(pictureIter.getCreated(), pictureIter);
        }

        int newMapNum = 1;
        for (Map.Entry<Date, Picture> pictureEntry : remap.entrySet()) {
            pictureEntry.getValue().setVersionNumber(newMapNum);
            this.updatePictureVersion(pictureEntry.getValue());
            newMapNum++;
        }
    }

    // The id is a picture_info id; the result is its highest version, or null when there is none.
    public synchronized Picture getPicture(int id) {
        return loadPicture(id, null);
    }

    // Null when the picture has no version number or no higher version exists.
    public synchronized Picture getNextPictureVersion(Picture picture) {
        final Integer nextNum = findNextPictureVersionNr(picture);
        return (nextNum != null) ? loadPicture(picture.getPicturesId().intValue(), nextNum) : null;
    }

    /**
     * @return the number of the nearest picture version above the version
     *         number of {@code version}
     */
    private Integer findNextPictureVersionNr(Picture version) {
        // Scans every higher version number and keeps the smallest. Example: current 2 with rows
        // 5, 3, 4: the first hit sets 5, then 3 < 5 replaces it, 4 does not, so the result is 3. A
        // null current number or a failed query gives null.
        Integer result = null;
        Integer fromVersNr = version.getVersionNumber();
        Integer pictureID = version.getPicturesId();

        if (fromVersNr != null) {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                prep = prepare("SELECT version_nr from picture_version where pictures_id = '" + pictureID
                        + "' and version_nr > '" + fromVersNr + "'");
                rs = prep.executeQuery();
                int hits = 0;
                while (rs.next()) {
                    hits++;
                    Integer test = rs.getInt("version_nr");
                    if (hits == 1 || (test > fromVersNr && test < result))
                        result = test;
                }
            } catch (SQLException e) {
                log.error("SQL statement failed in getNextPictureVersionNr", e);
            } finally {
                closeQuietly(rs, prep);
            }
        }
        return result;
    }

    // Uses the number found below to load that version of the same picture info.
    public synchronized Picture getPreviousPictureVersion(Picture picture) {
        final Integer previousNum = findPreviousPictureVersionNr(picture);
        return (previousNum != null) ? loadPicture(picture.getPicturesId().intValue(), previousNum) : null;
    }

    /**
     * @return the highest picture version number below the version number of
     *         {@code version}
     */
    private Integer findPreviousPictureVersionNr(Picture version) {
        // MAX always yields one row. With no lower version it is NULL and getInt turns it into 0,
        // so 0 comes back rather than null. Example: versions 1 to 4 and current 3 give 2.
        Integer result = null;
        Integer fromVersionNr = version.getVersionNumber();
        Integer pictureID = version.getPicturesId();

        if (fromVersionNr != null) {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                prep = prepare("SELECT max(version_nr) version_nr from picture_version \t\t\t\t\t\t\t\twhere pictures_id = '"
                        + pictureID + "'  and version_nr < '" + fromVersionNr + "'");
                rs = prep.executeQuery();
                if (rs.next()) {
                    result = rs.getInt("version_nr");
                }
            } catch (SQLException e) {
                log.error("SQL statement failed in getPreviousPictureVersionNr", e);
            } finally {
                closeQuietly(rs, prep);
            }
        }
        return result;
    }

    // Reads the info row, then either the given version or, for a null versionNr, the highest one.
    // Label and description come from the info row, the creation time from the version, the
    // creator from the info's created_from. Returns null when nothing matches or the query fails,
    // and attaches the version's geo information.
    public synchronized Picture loadPicture(final int pictureId, Integer versionNr) {
        Picture result = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        PreparedStatement prepVers = null;
        ResultSet rsVers = null;
        try {
            prep = prepare("SELECT p.label, p.description, p.created, p.created_from  from picture_info p  where p.id = '"
                    + pictureId + "' ");
            rs = prep.executeQuery();

            while (rs.next()) {
                String label = rs.getString("label");
                String description = rs.getString("description");
                // created_from must hold a UUID string; UUID.fromString rejects anything else.
                UUID createdFrom = UUID.fromString(rs.getString("created_from"));

                String fromPartQuery = "SELECT id, version_nr, pictures_id, picture_file_id, created, created_from FROM picture_version WHERE pictures_id = '"
                        + pictureId + "' AND version_nr =";
                // The version number is inlined as a quoted literal into the SQL text.
                if (versionNr != null)
                    prepVers = prepare(fromPartQuery + " '" + versionNr + "' ");
                else
                    prepVers = prepare(fromPartQuery
                            + " (SELECT max(version_nr) from_nr FROM picture_version WHERE pictures_id = '" + pictureId
                            + "') ");
                rsVers = prepVers.executeQuery();
                while (rsVers.next()) {
                    int versNrResult = rsVers.getInt("version_nr");
                    int pictVersId = rsVers.getInt("id");
                    int pictureFileIdResult = rsVers.getInt("picture_file_id");
                    Date pictVersCreatedDate = toDate(rsVers.getTimestamp("created"));
                    Picture picture = new Picture(pictureFileIdResult, versNrResult, pictVersId,
                            pictureId, label, description, pictVersCreatedDate,
                            createdFrom);
                    GeoInformation[] lGeos = loadGeoInformation(pictVersId, "picture");
                    if (lGeos != null)
                        picture.setGeoInformation(lGeos);
                    result = picture;
                }
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in getPicture", e);
        } finally {
            closeQuietly(rs, prep);
            closeQuietly(rsVers, prepVers);
        }
        return result;
    }

    protected synchronized PictureInfo loadPictureInfoByCreated(Date created) {
        return loadPictureInfo(null, true, created);
    }

    public synchronized PictureInfo getPictureInfo(int pictureId) {
        return loadPictureInfo(pictureId, true, null);
    }

    // Loads only the highest version and skips the MD5 sums of the files.
    protected synchronized PictureInfo getPictureInfoLight(int pictureId) {
        return loadPictureInfo(pictureId, false, null);
    }

    // type must be "picture" or "map" and selects the link table. The label columns are turned
    // back into enum constants with valueOf, so the labels in coordinate_positions_in_pixel and
    // pixel_position_in_picture must equal the enum names; insertGeoInformation stores the enum
    // ordinals as ids, so those tables' ids must line up with the ordinals. An SQL error returns
    // the rows read so far; the result is an array, empty when nothing matched.
    private GeoInformation[] loadGeoInformation(int id, String type) {
        List<GeoInformation> result = new ArrayList<>();
        PreparedStatement prep = null;
        ResultSet rs = null;
        try {
            if (type.equals("picture")) {
                prep = this
                        .prepare("SELECT  geo.ID, gpi.PICTURE_VERSION_ID, geo.PIXEL_SIZE_X ,geo.PIXEL_SIZE_Y ,geo.REAL_COORDINATE_X ,geo.REAL_COORDINATE_Y ,geo.REAL_ALTITUDE ,geo.PIXEL_COORDINATE_X ,geo.PIXEL_COORDINATE_Y "
                                + ",copos.LABEL COORDINATE_POSITIONS_IN_PIXEL "
                                + ",pixpos.LABEL PIXEL_POSITION_IN_PICTURE "
                                + ",geo.TIMESTAMP ,geo.CREATED "
                                + ",geo.CREATED_FROM ,geo.MODIFIED ,geo.MODIFIED_FROM "
                                + "FROM GEOINFORMATION  geo, geo_picture_version_inter gpi, coordinate_positions_in_pixel copos, pixel_position_in_picture pixpos "
                                + "WHERE geo.id = gpi.geo_info_id " + "and copos.ID = geo.COORDINATE_POSITIONS_IN_PIXEL "
                                + "AND pixpos.ID = geo.PIXEL_POSITION_IN_PICTURE_ID " + "AND gpi.picture_version_id = '"
                                + id + "' ");
            } else if (type.equals("map")) {
                prep = this
                        .prepare("SELECT  geo.ID, gmi.MAP_VERSION_ID, geo.PIXEL_SIZE_X ,geo.PIXEL_SIZE_Y ,geo.REAL_COORDINATE_X ,geo.REAL_COORDINATE_Y ,geo.REAL_ALTITUDE ,geo.PIXEL_COORDINATE_X ,geo.PIXEL_COORDINATE_Y "
                                + ",copos.LABEL COORDINATE_POSITIONS_IN_PIXEL "
                                + ",pixpos.LABEL PIXEL_POSITION_IN_PICTURE "
                                + ",geo.TIMESTAMP ,geo.CREATED "
                                + ",geo.CREATED_FROM ,geo.MODIFIED ,geo.MODIFIED_FROM "
                                + "FROM GEOINFORMATION  geo, geo_map_version_inter gmi, coordinate_positions_in_pixel copos, pixel_position_in_picture pixpos "
                                + "WHERE geo.id = gmi.geo_info_id " + "and copos.ID = geo.COORDINATE_POSITIONS_IN_PIXEL "
                                + "AND pixpos.ID = geo.PIXEL_POSITION_IN_PICTURE_ID " + "AND gmi.map_version_id = '" + id
                                + "' ");
            }

            rs = prep.executeQuery();
            while (rs.next()) {
                GeoInformation geoResult = new GeoInformation();
                geoResult.setGeoInfoId(Integer.valueOf(rs.getInt("ID")));
                if (type.equals("picture")) {
                    geoResult.setPictureVersionId(rs.getInt("PICTURE_VERSION_ID"));
                } else if (type.equals("map")) {
                    geoResult.setMapVersionId(rs.getInt("MAP_VERSION_ID"));
                }

                // getDouble gives 0.0 for SQL NULL, so missing sizes or coordinates come back as
                // 0.0. REAL_COORDINATE_X is read as longitude and Y as latitude, the same mapping
                // insertGeoInformation writes.
                geoResult.setPixelSizeX(Double.valueOf(rs.getDouble("PIXEL_SIZE_X")));
                geoResult.setPixelSizeY(Double.valueOf(rs.getDouble("PIXEL_SIZE_Y")));
                geoResult.setLongitude(Double.valueOf(rs.getDouble("REAL_COORDINATE_X")));
                geoResult.setLatitude(Double.valueOf(rs.getDouble("REAL_COORDINATE_Y")));
                geoResult.setAltitude(Double.valueOf(rs.getDouble("REAL_ALTITUDE")));
                geoResult.setPixelCoordinateX(rs.getInt("PIXEL_COORDINATE_X"));
                geoResult.setPixelCoordinateY(rs.getInt("PIXEL_COORDINATE_Y"));
                geoResult.setCoordinatePositionsInPixel(GeoInformation.CoordinateInPixel
                        .valueOf(rs.getString("COORDINATE_POSITIONS_IN_PIXEL")));
                geoResult.setPixelPositionInPicture(GeoInformation.PixelInPicture
                        .valueOf(rs.getString("PIXEL_POSITION_IN_PICTURE")));
                geoResult.setTimestamp(toDate(rs.getTimestamp("TIMESTAMP")));

                result.add(geoResult);
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in getGeoInformationOfPictureOrMap", e);
        } finally {
            closeQuietly(rs, prep);
        }
        return result.toArray(new GeoInformation[result.size()]);
    }

    // With an id the info is read by id; otherwise by created timestamp, the key used for records
    // that come from another database. load_object true loads all versions with their file MD5
    // sums; false loads only the highest version without MD5. Linked locations are attached. When
    // nothing matches or a query fails an empty PictureInfo is returned, never null, so callers
    // test getPicturesId() for null.
    private PictureInfo loadPictureInfo(Integer id, boolean load_object, Date created) {
        PictureInfo result = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        PreparedStatement prepVers = null;
        ResultSet rsVers = null;
        try {
            if (id != null) {
                prep = prepare("SELECT p.label, p.description, p.created, p.created_from, p.modified,"
                        + " p.modified_from, p.deleted "
                        + " from picture_info p "
                        + " where p.id = '" + id + "' ");
            } else {
                prep = prepare("SELECT p.label, p.description, p.created, p.created_from, p.modified,"
                        + " p.modified_from, p.deleted, p.id "
                        + " from picture_info p "
                        + " where p.created = ? ");
                prep.setTimestamp(1, new Timestamp(created.getTime()));
            }
            rs = prep.executeQuery();
            Integer pictureId = id;

            while (rs.next()) {
                // In created mode the id is taken from the first row and kept for any later rows.
                if (pictureId == null)
                    pictureId = rs.getInt("id");

                String label = rs.getString("label");
                String description = rs.getString("description");
                Date pictureInfoCreatedDate = toDate(rs.getTimestamp("created"));
                // created_from must hold a UUID string; modified_from may be NULL and then leaves
                // the modifier null.
                UUID pictureInfoCreatedFromUser = UUID.fromString(rs.getString("created_from"));
                Date pictureInfoModifiedDate = toDate(rs.getTimestamp("modified"));
                String modifiedFrom = rs.getString("modified_from");
                Date pictureInfoDeletedDate = toDate(rs.getTimestamp("deleted"));
                UUID modifiedIdentity = null;
                if (modifiedFrom != null) {
                    modifiedIdentity = UUID.fromString(modifiedFrom);
                }

                result = new PictureInfo(pictureId, label, description, pictureInfoCreatedDate,
                        pictureInfoCreatedFromUser, pictureInfoModifiedDate, modifiedIdentity, pictureInfoDeletedDate);
                if (load_object)
                    prepVers = prepare("SELECT id, version_nr, pictures_id, picture_file_id, created, created_from "
                            + " from picture_version "
                            + " where pictures_id = '" + pictureId + "'");
                else
                    prepVers = prepare("SELECT id, version_nr, pictures_id, picture_file_id, created, created_from "
                            + " from picture_version "
                            + " where pictures_id = '" + pictureId
                            + "'  and version_nr = (SELECT max(version_nr) from_nr                from picture_version \t\t\t\t where pictures_id = '"
                            + pictureId + "') ");

                rsVers = prepVers.executeQuery();
                List<Picture> picVersions = new ArrayList<>();
                while (rsVers.next()) {
                    Date pictureVersionCreatedDate = toDate(rsVers.getTimestamp("created"));
                    UUID pictureVersionCreatedFromUser = UUID.fromString(rsVers.getString("created_from"));

                    int pictureVersionNr = rsVers.getInt("version_nr");
                    int pictureVersionId = rsVers.getInt("id");
                    int pictureFileIdResult = rsVers.getInt("picture_file_id");
                    Picture pictVers = new Picture(pictureFileIdResult, pictureVersionNr,
                            pictureVersionId, pictureId, label, description,
                            pictureVersionCreatedDate, pictureVersionCreatedFromUser);
                    if (load_object) {
                        // The MD5 sums let an importer match files across databases without
                        // comparing their bytes.
                        pictVers.setPictureFileMd5Sum(getFileMd5Sum(pictureFileIdResult,
                                "picture"));
                    }
                    GeoInformation[] lGeos = loadGeoInformation(pictureVersionId, "picture");
                    if (lGeos != null)
                        pictVers.setGeoInformation(lGeos);
                    picVersions.add(pictVers);
                }
                result.addPictures(picVersions.toArray(new Picture[picVersions.size()]));
                // Linked locations include links marked deleted, each carrying the link's own
                // dates.
                result.setLocationList(loadLinkedLocations(pictureId, "picture"));
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in getPictureInfo", e);
        } finally {
            closeQuietly(rs, prep);
            closeQuietly(rsVers, prepVers);
        }
        return result == null ? new PictureInfo() : result;
    }

    // Returns the bytes of the newest version's file, found through the info's latest picture.
    protected synchronized byte[] getPictureInfoBytes(PictureInfo pictureInfoCr) {
        return getPictureBytes(pictureInfoCr.getLatestPicture().getPictureFileId().intValue());
    }

    // The int is a picture_files id, not a picture_info id.
    protected synchronized byte[] getPictureBytes(int pictureId) {
        return (byte[]) loadFileObject(pictureId, "picture", false, false);
    }

    public synchronized byte[] getPictureBytesOf(Picture picture) {
        return this.getPictureBytes(picture.getPictureFileId().intValue());
    }

    public synchronized PictureImage getPictureImage(Picture picture) {
        return loadPictureImage(picture.getPictureFileId().intValue());
    }

    // The id is a picture_files id; the bytes are decoded into a PictureImage.
    public synchronized PictureImage loadPictureImage(int pictureId) {
        return (PictureImage) loadFileObject(pictureId, "picture", true, false);
    }

    protected synchronized byte[] getMapBytes(int mapId) {
        return (byte[]) loadFileObject(mapId, "map", false, false);
    }

    public synchronized byte[] getMapFileBytes(DbMap map) {
        return this.getMapBytes(map.getMapFileId().intValue());
    }

    // loadAll is handed to the map parser; the region is read from the map version's file.
    public synchronized RegionNode getMapRegion(DbMap map, boolean loadAll) {
        return loadMapRegion(map.getMapFileId().intValue(), loadAll);
    }

    public synchronized RegionNode loadMapRegion(int mapId, boolean loadAll) {
        return (RegionNode) loadFileObject(mapId, "map", true, loadAll);
    }

    // table must be "map" or "picture", otherwise IllegalArgumentException. parse_object chooses
    // between the raw bytes and a parsed object: a RegionNode for maps, parsed with loadAll, or a
    // PictureImage for pictures. A missing row, an SQL failure or a parse failure yields null. The
    // blob is freed after use.
    private Object loadFileObject(int id, final String table, boolean parse_object, boolean loadAll) {
        Object result = null;
        if (!table.equals("map") && !table.equals("picture"))
            throw new IllegalArgumentException();
        PreparedStatement prep = null;
        ResultSet rs = null;
        try {
            if (table.equals("map"))
                prep = this.prepare("SELECT file from map_files where id = '"
                        + id + "' ");
            else if (table.equals("picture"))
                prep = this.prepare("SELECT file from picture_files where id = '"
                        + id + "' ");
            rs = prep.executeQuery();
            if (rs.next()) {
                Blob fileBlob = rs.getBlob("file");
                if (parse_object)
                    result = table.equals("map") ? parseRegion(fileBlob, loadAll) : parseImage(fileBlob);
                else
                    result = fileBlob.getBytes(0L, (int) fileBlob.length());
                fileBlob.free();
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in getFile", e);
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    // Parses with the default coordinate system; any exception is logged and gives null.
    private RegionNode parseRegion(Blob blobStream, boolean loadAll) {
        RegionNode result = null;
        try {
            result = IpsParser.parse(blobStream.getBinaryStream(), CoordinateSystem.getDefault(),
                    loadAll);
        } catch (Exception e) {
            log.error("could not parse region from blob stream", e);
        }
        return result;
    }

    // Only SQLException is caught here, so anything unchecked thrown by ImageReader.read reaches
    // the caller.
    private PictureImage parseImage(Blob blobStream) {
        PictureImage result = null;
        try {
            result = ImageReader.read(blobStream.getBinaryStream());
        } catch (SQLException e) {
            log.error("could not read image from blob stream", e);
        }
        return result;
    }

    public String getDbName() {
        return this.dbName;
    }

    // An unknown table name returns null without a query; with several rows the last one read
    // wins.
    private String getFileMd5Sum(int id, String table) {
        String result = null;
        PreparedStatement prep = null;
        ResultSet rs = null;

        try {
            if (table.equals("map"))
                prep = this.prepare("SELECT md5sum from map_files where id = '"
                        + id + "' ");
            else if (table.equals("picture"))
                prep = this.prepare("SELECT md5sum from picture_files where id = '"
                        + id + "' ");
            else
                return null;

            rs = prep.executeQuery();

            while (rs.next()) {
                result = rs.getString("md5sum");
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in getFileMd5Sum", e);
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    // Returns the next higher version of the same map, or null when there is none.
    public synchronized DbMap getMapVersion(DbMap map) {
        final Integer nextVersNr = findNextMapVersionNr(map);
        return (nextVersNr != null) ? loadMap(map.getMapsId().intValue(), nextVersNr) : null;
    }

    /**
     * @return the number of the nearest map version above the version number
     *         of {@code version}
     */
    private Integer findNextMapVersionNr(DbMap version) {
        // Keeps the smallest number above the current one, as findNextPictureVersionNr does; a
        // null current number or a failed query gives null.
        Integer result = null;
        Integer fromVersNr = version.getVersionNumber();
        Integer mapID = version.getMapsId();

        if (fromVersNr != null) {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                prep = prepare("SELECT version_nr from map_versions where maps_id = '" + mapID
                        + "' and version_nr > '" + fromVersNr + "'");
                rs = prep.executeQuery();
                int hits = 0;
                while (rs.next()) {
                    hits++;
                    Integer test = rs.getInt("version_nr");
                    if (hits == 1 || (test > fromVersNr && test < result))
                        result = test;
                }
            } catch (SQLException e) {
                log.error("SQL statement failed in getNextMapVersionNr", e);
            } finally {
                closeQuietly(rs, prep);
            }
        }
        return result;
    }

    public synchronized DbMap getPreviousMapVersion(DbMap mapVersion) {
        final Integer previousVers = findPreviousMapVersionNr(mapVersion);
        return (previousVers != null) ? loadMap(mapVersion.getMapsId().intValue(), previousVers) : null;
    }

    /**
     * @return the number of the nearest map version below the version number
     *         of {@code version}
     */
    private Integer findPreviousMapVersionNr(DbMap version) {
        // Scans every lower number and keeps the largest. Example: current 5 with rows 1, 4, 2:
        // the first hit sets 1, then 4 > 1 replaces it, 2 does not, so the result is 4. Unlike the
        // picture variant, no lower version gives null.
        Integer result = null;
        Integer fromVersNr = version.getVersionNumber();
        Integer mapID = version.getMapsId();

        if (fromVersNr != null) {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                prep = prepare("SELECT version_nr from map_versions where maps_id = '" + mapID
                        + "' and version_nr < '" + fromVersNr + "'");
                rs = prep.executeQuery();
                int hits = 0;
                while (rs.next()) {
                    hits++;
                    Integer test = rs.getInt("version_nr");
                    if (hits == 1 || (test < fromVersNr && test > result))
                        result = test;
                }
            } catch (SQLException e) {
                log.error("SQL statement failed in getPreviousMapVersionNr", e);
            } finally {
                closeQuietly(rs, prep);
            }
        }
        return result;
    }

    public synchronized DbMap getMap(int mapId) {
        return loadMap(mapId, null);
    }

    // Like loadPicture: the info row supplies label, description and creator, the chosen or
    // highest version supplies number, file id and creation time. No geo information is attached,
    // and null comes back when nothing matches.
    public synchronized DbMap loadMap(int mapId, Integer versionNr) {
        DbMap result = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        PreparedStatement prepVers = null;
        ResultSet rsVers = null;
        try {
            prep = prepare("SELECT p.label, p.description, p.created, p.created_from  from map_info p  where p.id = '"
                    + mapId + "' ");
            rs = prep.executeQuery();

            while (rs.next()) {
                String label = rs.getString("label");
                String description = rs.getString("description");
                UUID mapPictureCreatedFromUser = UUID.fromString(rs.getString("created_from"));

                if (versionNr != null)
                    prepVers = prepare("SELECT id, version_nr, maps_id, map_file_id, created, created_from  from map_versions  where maps_id = '"
                            + mapId + "'  and version_nr =  '" + versionNr + "' ");
                else
                    prepVers = prepare("SELECT id, version_nr, maps_id, map_file_id, created, created_from  from map_versions  where maps_id = '"
                            + mapId
                            + "'  and version_nr = (SELECT max(version_nr) from_nr from map_versions where maps_id = '"
                            + mapId + "') ");

                rsVers = prepVers.executeQuery();

                while (rsVers.next()) {
                    int mapVersionNr = rsVers.getInt("version_nr");
                    int mapVersId = rsVers.getInt("id");
                    int mapFileIdResult = rsVers.getInt("map_file_id");
                    Date mapPictureCreatedDate = toDate(rsVers.getTimestamp("created"));

                    result = new DbMap(mapFileIdResult, mapVersionNr, mapVersId, mapId,
                            label, description, mapPictureCreatedDate, mapPictureCreatedFromUser);
                }
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in getMap", e);
        } finally {
            closeQuietly(rs, prep);
            closeQuietly(rsVers, prepVers);
        }
        return result;
    }

    protected synchronized MapInfo loadMapInfoByCreated(Date created) {
        return loadMapInfo(null, true, created);
    }

    // Loads only the highest version and skips the file MD5 sums.
    public synchronized MapInfo getMapInfoLight(int mapId) {
        return loadMapInfo(mapId, false, null);
    }

    public synchronized MapInfo getMapInfo(int mapId) {
        return loadMapInfo(mapId, true, null);
    }

    // Same structure as loadPictureInfo: by id, or by created timestamp when the id is null.
    // loadMapFiles true loads all versions with MD5 sums, false only the highest version. Linked
    // locations are attached, and an empty MapInfo, never null, is returned when nothing matches
    // or a query fails.
    private MapInfo loadMapInfo(Integer mapInfoId, boolean loadMapFiles, Date created) {
        MapInfo result = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        PreparedStatement prepVers = null;
        ResultSet rsVers = null;

        try {
            if (mapInfoId != null) {
                prep = prepare("SELECT m.id, m.label, m.description, m.created, m.created_from, m.modified,"
                        + " m.modified_from, m.deleted "
                        + "  from map_info m "
                        + " where m.id = '" + mapInfoId + "' ");
            } else {
                prep = prepare("SELECT m.id,  m.label, m.description, m.created, m.created_from, m.modified,"
                        + " m.modified_from, m.deleted "
                        + "  from map_info m"
                        + " where m.created = ? ");
                prep.setTimestamp(1, new Timestamp(created.getTime()));
            }
            rs = prep.executeQuery();
            Integer mapId = mapInfoId;
            while (rs.next()) {
                if (mapId == null)
                    mapId = rs.getInt("id");

                String label = rs.getString("label");
                String description = rs.getString("description");
                Date mapInfoCreatedDate = toDate(rs.getTimestamp("created"));
                UUID mapInfoCreatedFromUser = UUID.fromString(rs.getString("created_from"));
                Date mapInfoModifiedDate = toDate(rs.getTimestamp("modified"));
                String modifiedFrom = rs.getString("modified_from");
                Date mapInfoDeletedDate = toDate(rs.getTimestamp("deleted"));
                UUID modifiedIdentity = null;
                if (modifiedFrom != null)
                    modifiedIdentity = UUID.fromString(modifiedFrom);
                result = new MapInfo(mapId, label, description, mapInfoCreatedDate, mapInfoCreatedFromUser,
                        mapInfoModifiedDate, modifiedIdentity, mapInfoDeletedDate);

                if (loadMapFiles)
                    prepVers = prepare("SELECT id, version_nr, map_file_id, created, created_from "
                            + "  from map_versions "
                            + " where maps_id = '" + mapId + "'");
                else
                    prepVers = prepare("SELECT id, version_nr, map_file_id, created, created_from "
                            + "  from map_versions "
                            + " where maps_id = '" + mapId
                            + "'    and version_nr = (SELECT max(version_nr) from_nr  from map_versions \t\t\t\t where maps_id = '"
                            + mapId + "') ");

                rsVers = prepVers.executeQuery();
                List<DbMap> mapVersions = new ArrayList<>();
                while (rsVers.next()) {
                    Date mapVersionCreatedDate = toDate(rsVers.getTimestamp("created"));
                    UUID mapVersionCreatedFromUser = UUID.fromString(rsVers.getString("created_from"));
                    int mapVersionNr = rsVers.getInt("version_nr");
                    int mapVersionId = rsVers.getInt("id");
                    int mapFileIdResult = rsVers.getInt("map_file_id");

                    DbMap mapVers = new DbMap(mapFileIdResult, mapVersionNr, mapVersionId, mapId.intValue(), label,
                            description, mapVersionCreatedDate, mapVersionCreatedFromUser);
                    if (loadMapFiles)
                        mapVers.setMapFileMd5Sum(this.getFileMd5Sum(mapFileIdResult, "map"));
                    mapVersions.add(mapVers);
                }
                result.addMaps(mapVersions.toArray(new DbMap[mapVersions.size()]));
                result.setLocationList(this.loadLinkedLocations(mapId, "map"));
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in getMapInfo", e);
        } finally {
            closeQuietly(rs, prep);
            closeQuietly(rsVers, prepVers);
        }
        return result == null ? new MapInfo() : result;
    }

    // The link is inserted only when this pair is absent, so repeated calls leave one row; a null
    // id on either side skips everything.
    private void linkPictureVersionGeo(Integer pictVersId, Integer geoInfo) throws SQLException {
        if ((geoInfo != null) && (pictVersId != null)) {
            PreparedStatement prepIn = null;
            ResultSet rsIn = null;
            PreparedStatement prepConst = null;

            try {
                prepIn = prepare("SELECT count(geo_info_id) count from geo_picture_version_inter where picture_version_id = ? and geo_info_id = ?;");
                prepIn.setInt(1, pictVersId);
                prepIn.setInt(2, geoInfo);
                rsIn = prepIn.executeQuery();
                int RowCntIn = 0;
                while (rsIn.next()) {
                    RowCntIn = rsIn.getInt("count");
                }
                if (RowCntIn == 0) {
                    prepConst = prepare("INSERT INTO geo_picture_version_inter (picture_version_id, geo_info_id) "
                            + " VALUES(?,?);");
                    prepConst.setInt(1, pictVersId);
                    prepConst.setInt(2, geoInfo);
                    prepConst.addBatch();
                    prepConst.executeBatch();
                }
            } finally {
                closeQuietly(rsIn, prepIn);
                closeQuietly(null, prepConst);
            }
        }
    }

    // Same check-then-insert as linkPictureVersionGeo, on geo_map_version_inter.
    private void linkMapVersionGeo(Integer mapVersId, Integer geoInfo) throws SQLException {
        if ((geoInfo != null) && (mapVersId != null)) {
            PreparedStatement prepIn = null;
            ResultSet rsIn = null;
            PreparedStatement prepConst = null;

            try {
                prepIn = prepare("SELECT count(geo_info_id) count from geo_map_version_inter where map_version_id = ? and geo_info_id = ?;");
                prepIn.setInt(1, mapVersId);
                prepIn.setInt(2, geoInfo);
                rsIn = prepIn.executeQuery();
                int RowCntIn = 0;
                while (rsIn.next()) {
                    RowCntIn = rsIn.getInt("count");
                }
                if (RowCntIn == 0) {
                    prepConst = prepare("INSERT INTO geo_map_version_inter (map_version_id, geo_info_id) "
                            + " VALUES(?,?);");
                    prepConst.setInt(1, mapVersId);
                    prepConst.setInt(2, geoInfo);
                    prepConst.addBatch();
                    prepConst.executeBatch();
                }
            } finally {
                closeQuietly(rsIn, prepIn);
                closeQuietly(null, prepConst);
            }
        }
    }

    // The id comes from GEOINFORMATION_ID_SEQ. Numeric fields are concatenated into the SQL text,
    // and the two enums are stored by ordinal as the ids of their lookup rows. After the insert
    // the row is linked to its picture version and to its map version; each link is skipped when
    // that version id is null.
    private Integer insertGeoInformation(GeoInformation gpsInformation)
            throws SQLException {
        PreparedStatement prep = null;
        Integer geoInfId;

        geoInfId = nextSequenceValue("GEOINFORMATION_ID_SEQ");
        try {
            prep = this
                    .prepare("INSERT INTO geoinformation ( "
                            + "ID,PIXEL_SIZE_X,PIXEL_SIZE_Y,REAL_COORDINATE_X,REAL_COORDINATE_Y,REAL_ALTITUDE,PIXEL_COORDINATE_X,PIXEL_COORDINATE_Y,"
                            + "COORDINATE_POSITIONS_IN_PIXEL,PIXEL_POSITION_IN_PICTURE_ID,TIMESTAMP,CREATED,CREATED_FROM) "
                            + " VALUES (?" + "," + gpsInformation.getPixelSizeX() + ","
                            + gpsInformation.getPixelSizeY() + "," + gpsInformation.getLongitude() + ","
                            + gpsInformation.getLatitude() + "," + gpsInformation.getAltitude() + ","
                            + gpsInformation.getPixelCoordinateX() + "," + gpsInformation.getPixelCoordinateY() + ","
                            + gpsInformation.getCoordinatePositionsInPixel().ordinal() + ","
                            + gpsInformation.getPixelPositionInPicture().ordinal()
                            + ",?,?,'"
                            + this.identityId + "')");
            prep.setInt(1, geoInfId);
            Long gpsTimeMills = null;

            try {
                // A null timestamp throws here; the empty catch turns that into a NULL TIMESTAMP
                // column.
                gpsTimeMills = gpsInformation.getTimestamp().getTime();
            } catch (Exception ignored) {
            }
            if (gpsTimeMills != null)
                prep.setTimestamp(2, new Timestamp(gpsTimeMills));
            else
                prep.setTimestamp(2, null);
            // Uses the instance's construction time, not the current time.
            prep.setTimestamp(3, new Timestamp(this.createdDate.getTime()));
            prep.executeUpdate();

            linkPictureVersionGeo(gpsInformation.getPictureVersionId(), geoInfId);
            linkMapVersionGeo(gpsInformation.getMapVersionId(), geoInfId);

        } finally {
            closeQuietly(null, prep);
        }
        return geoInfId;

    }

    // Null when no type has this label; with several matches the last one read wins.
    protected synchronized Integer findLocationTypeId(String label) throws SQLException {
        Integer result = null;
        ResultSet rs = null;
        PreparedStatement prep = null;
        try {
            prep = prepare("SELECT id from location_type where label = ?");
            prep.setString(1, label);
            rs = prep.executeQuery();
            while (rs.next()) {
                result = rs.getInt("id");
            }
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    // Null when no type has this id.
    private String getLocationTypeLabel(Integer typeId) throws SQLException {
        String result = null;
        ResultSet rs = null;
        PreparedStatement prep = null;
        try {
            prep = prepare("SELECT label from location_type where id = ?");
            prep.setInt(1, typeId);
            rs = prep.executeQuery();
            while (rs.next()) {
                result = rs.getString("label");
            }
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    // Created timestamps serve as keys shared across databases; the last matching row wins and
    // null means no match.
    protected synchronized Integer findLocationIdByCreated(Date created) throws SQLException {
        Integer result = null;
        ResultSet rs = null;
        PreparedStatement prep = null;
        try {
            prep = prepare("SELECT id from location where created = ?");
            prep.setTimestamp(1, new Timestamp(created.getTime()));
            rs = prep.executeQuery();
            while (rs.next()) {
                result = rs.getInt("id");
            }
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    // Parents are the rows where this location is the child.
    private ArrayList<Integer> getParentLocationIds(Integer locationId) throws SQLException {
        ResultSet rs = null;
        ArrayList<Integer> result = new ArrayList<>();
        PreparedStatement prep = null;
        try {
            prep = prepare("SELECT location_parent_id from location_location_intersect where location_child_id = ?");
            prep.setInt(1, locationId);
            rs = prep.executeQuery();
            while (rs.next()) {
                result.add(Integer.valueOf(rs.getInt("location_parent_id")));
            }
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    // Each parent is loaded through getLocation, without its children, maps or pictures.
    private ArrayList<Location> getParentLocations(Integer locationId) throws SQLException {
        ResultSet rs = null;
        ArrayList<Location> result = new ArrayList<>();
        PreparedStatement prep = null;
        try {
            prep = prepare("SELECT location_parent_id from location_location_intersect where location_child_id = ?");
            prep.setInt(1, locationId);
            rs = prep.executeQuery();
            while (rs.next()) {
                result.add(getLocation(rs.getInt("location_parent_id")));
            }
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    // Returns the created timestamps of the parents, the form in which parent references travel to
    // other databases.
    private ArrayList<Date> getParentLocationDates(Integer locationId) throws SQLException {
        ResultSet rs = null;
        ArrayList<Date> result = new ArrayList<>();
        PreparedStatement prep = null;
        try {
            prep = prepare("SELECT l.created timestamp from location_location_intersect ll, location l where l.id = ll.location_parent_id and ll.location_child_id = ?");
            prep.setInt(1, locationId);
            rs = prep.executeQuery();
            while (rs.next()) {
                result.add(toDate(rs.getTimestamp("timestamp")));
            }
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    // Children are the rows where this location is the parent.
    private ArrayList<Integer> getChildLocationIds(Integer locationId) throws SQLException {
        ResultSet rs = null;
        ArrayList<Integer> result = new ArrayList<>();
        PreparedStatement prep = null;
        try {
            prep = prepare("SELECT location_child_id from location_location_intersect where location_parent_id = ?");
            prep.setInt(1, locationId);
            rs = prep.executeQuery();
            while (rs.next()) {
                result.add(Integer.valueOf(rs.getInt("location_child_id")));
            }
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    // Returns the children's created timestamps; loadChildLocations resolves them back to ids.
    private ArrayList<Date> getChildLocationDates(Integer locationId) throws SQLException {
        ResultSet rs = null;
        ArrayList<Date> result = new ArrayList<>();
        PreparedStatement prep = null;
        try {
            prep = prepare("SELECT l.created timestamp from location_location_intersect ll, location l where l.id = ll.location_child_id and ll.location_parent_id = ?");
            prep.setInt(1, locationId);
            rs = prep.executeQuery();
            while (rs.next()) {
                result.add(toDate(rs.getTimestamp("timestamp")));
            }
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    /**
     * Loads the locations linked to a picture or map, {@code type} is either
     * "picture" or "map".
     */
    private ArrayList<Location> loadLinkedLocations(Integer id, String type) throws SQLException {
        // type forms the table and column names: "picture" gives location_picture_intersect and
        // picture_id. Each location is loaded through getLocation and given the link's created,
        // modified and deleted dates; links marked deleted are included.
        ResultSet rs = null;
        ArrayList<Location> result = new ArrayList<>();
        PreparedStatement prep = null;
        try {
            prep = prepare("SELECT location_id, created, modified, deleted from location_" + type + "_intersect where "
                    + type + "_id = ?");
            prep.setInt(1, id);
            rs = prep.executeQuery();
            while (rs.next()) {
                Integer locationId = rs.getInt("location_id");
                Date modified = toDate(rs.getTimestamp("modified"));
                Date deleted = toDate(rs.getTimestamp("deleted"));
                Location location = getLocation(locationId.intValue());
                location.setLocationIntersectionDates(toDate(rs.getTimestamp("created")), modified, deleted);
                result.add(location);
            }
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    // Delegates to JdbcUtil with this object as the statement source, so the value is read over
    // this connection.
    public Integer nextSequenceValue(String sequence) {
        return JdbcUtil.nextSequenceValue(this, sequence);
    }

    // MAX over no rows is NULL, which getInt turns into 0, so the first version gets 1; otherwise
    // the result is max plus 1. Example: max 3 gives 4.
    private Integer nextMapVersionNr(Integer mapId) throws SQLException {
        PreparedStatement prep = null;
        ResultSet rs = null;
        Integer result;
        int result_out;
        try {
            prep = prepare("select max(version_nr) nr from map_versions "
                    + "where maps_id = '" + mapId + "' ");
            rs = prep.executeQuery();
            result = null;
            while (rs.next()) {
                result = rs.getInt("nr");
            }
        } finally {
            closeQuietly(rs, prep);
        }
        result_out = (result.equals(null) || result.equals("")
                || (result <= 0)) ? 0 : result;
        result_out += 1;
        return result_out;
    }

    // Example: with no version rows MAX is NULL, getInt gives 0, and the result is 1.
    private Integer nextPictureVersionNr(Integer pictId) throws SQLException {
        PreparedStatement prep = null;
        ResultSet rs = null;
        Integer result;
        int result_out;
        try {
            prep = prepare("select max(version_nr) nr from picture_version "
                    + "where pictures_id = '" + pictId + "' ");
            rs = prep.executeQuery();
            result = null;
            while (rs.next()) {
                result = rs.getInt("nr");
            }
        } finally {
            closeQuietly(rs, prep);
        }
        result_out = (result.equals(null) || result.equals("")
                || result <= 0) ? 1 : result;
        return result_out;
    }

    // The MD5 sum is the deduplication key: when picture_files already holds it, that row's id is
    // returned and nothing is inserted. Otherwise a new row gets an id from PICTURE_FILES_ID_SEQ,
    // the current time and this identity.
    private Integer storePictureFileBytes(byte[] pictureData) throws SQLException {
        Date createdFile = new Date();
        String md5Sum = md5OfBytes(pictureData);
        Integer pictureFileId = this.findFileIdByMd5(md5Sum, "picture");
        if (pictureFileId == null) {
            pictureFileId = nextSequenceValue("PICTURE_FILES_ID_SEQ");
            PreparedStatement prep = null;
            try {
                prep = this.prepare("INSERT INTO picture_files ( "
                        + " ID, FILE, MD5SUM, CREATED, CREATED_FROM)"
                        + " VALUES(?, ?, ?,?, '" + this.identityId + "')");
                prep.setInt(1, pictureFileId);
                prep.setBytes(2, pictureData);
                prep.setString(3, md5Sum);
                prep.setTimestamp(4, new Timestamp(createdFile.getTime()));
                prep.executeUpdate();
            } finally {
                closeQuietly(null, prep);
            }
        }
        return pictureFileId;
    }

    protected synchronized Integer storePictureFile(PictureFile pictureFile) throws SQLException {
        return this.storePictureFileBytes(pictureFile.getImage());
    }

    // table is "picture" or "map" and selects picture_files or map_files; the last matching id
    // wins.
    private Integer findFileIdByMd5(String md5Sum, String table) throws SQLException {
        PreparedStatement prep = null;
        ResultSet rs = null;
        Integer result = null;
        try {
            prep = prepare("select id from " + table + "_files "
                    + "where md5sum = '" + md5Sum + "' ");
            rs = prep.executeQuery();
            while (rs.next())
                result = rs.getInt("id");
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    protected synchronized Integer storeMapFile(MapFile mapFile) throws SQLException {
        return this.storeMapFileBytes(mapFile.getMapData());
    }

    // Same deduplication by MD5 as storePictureFileBytes, for map_files.
    private Integer storeMapFileBytes(byte[] mapData) throws SQLException {
        Date createdFile = new Date();
        String md5Sum = md5OfBytes(mapData);
        Integer mapFileId = this.findFileIdByMd5(md5Sum, "map");
        if (mapFileId == null) {
            mapFileId = nextSequenceValue("MAP_FILES_ID_SEQ");
            PreparedStatement prep = null;
            try {
                prep = this.prepare("INSERT INTO map_files ( "
                        + " ID,FILE, MD5SUM, CREATED,CREATED_FROM) "
                        + " VALUES(?," + "?," + "?," + "?," + "'" + this.identityId + "',)");
                prep.setInt(1, mapFileId);
                prep.setBytes(2, mapData);
                prep.setString(3, md5Sum);
                prep.setTimestamp(4, new Timestamp(createdFile.getTime()));
                prep.executeUpdate();
            } finally {
                closeQuietly(null, prep);
            }
        }
        return mapFileId;
    }

    // The version number is the given one or, when missing, the next after the current maximum.
    // Creation date and creator are taken from the map only when isImport is true and the map has
    // a created date; otherwise they are now and this identity. Returns the new version id.
    private Integer insertMapVersion(DbMap mapAdded, boolean isImport) throws SQLException {
        PreparedStatement prep = null;
        Date current = new Date();
        Date createdDate = mapAdded.getCreated();
        Integer mapVersId;
        Integer mapVersNr;
        UUID createdFromUser;

        mapVersId = nextSequenceValue("MAP_VERSIONS_ID_SEQ");
        mapVersNr = mapAdded.getVersionNumber();
        mapVersNr = (mapVersNr == null) ? nextMapVersionNr(mapAdded.getMapsId()) : mapVersNr;

        if ((createdDate != null) && isImport) {
            createdFromUser = mapAdded.getCreatedFrom();
            current = createdDate;
        }
        else createdFromUser = this.identityId;

        try {
            prep = this.prepare("INSERT INTO map_versions ( "
                    + " ID,MAPS_ID, VERSION_NR, map_file_id, CREATED,CREATED_FROM) "
                    + " VALUES(?,'" + mapAdded.getMapsId()
                    + "','" + mapVersNr + "','" + mapAdded.getMapFileId() + "',"
                    + "?,'" + createdFromUser + "',)");
            prep.setInt(1, mapVersId);
            prep.setTimestamp(2, new Timestamp(current.getTime()));
            prep.executeUpdate();
        } finally {
            closeQuietly(null, prep);
        }
        return mapVersId;
    }

    // Same rules as insertMapVersion: the given or next number, and the original date and creator
    // kept only for imports that carry a created date.
    private Integer insertPictureVersion(Picture pictureAdded, boolean isImport)
            throws SQLException {
        PreparedStatement prep = null;
        Date current = new Date();
        Date createdDate = pictureAdded.getCreated();
        Integer pictVersId;
        Integer pictVersNr;
        UUID createdFromUser;

        pictVersId = nextSequenceValue("PICTURE_VERSION_ID_SEQ");
        pictVersNr = pictureAdded.getVersionNumber();
        pictVersNr = (pictVersNr == null) ? nextPictureVersionNr(pictureAdded.getPicturesId()) : pictVersNr;

        if ((createdDate != null) && isImport) {
            createdFromUser = pictureAdded.getCreatedFrom();
            current = createdDate;
        }
        else createdFromUser = this.identityId;

        try {
            prep = this.prepare("INSERT INTO picture_version ( "
                    + " ID,PICTURES_ID, VERSION_NR, picture_file_id, CREATED,CREATED_FROM) "
                    + " VALUES(?,'" + pictureAdded.getPicturesId()
                    + "','" + pictVersNr + "','" + pictureAdded.getPictureFileId() + "',"
                    + "?,'" + createdFromUser + "',)");
            prep.setInt(1, pictVersId);
            prep.setTimestamp(2, new Timestamp(current.getTime()));
            prep.executeUpdate();
        } finally {
            closeQuietly(null, prep);
        }
        return pictVersId;
    }

    // Unlike version rows, a given created date and creator are kept whether or not the call is an
    // import; missing ones become now and this identity.
    private Integer insertPictureInfoRow(PictureInfo picture) throws SQLException {

        PreparedStatement prep = null;
        Date current = new Date();
        Integer addedId;
        addedId = nextSequenceValue("PICTURE_INFO_ID_SEQ");
        UUID createdFromUser;
        UUID storageIdentity = this.identityId;

        if (picture.getCreated() != null) {
            current = picture.getCreated();
        }
        if (picture.getCreatedFrom() != null) {
            createdFromUser = picture.getCreatedFrom();
        } else {
            createdFromUser = storageIdentity;
        }
        try {
            prep = this
                    .prepare("INSERT INTO picture_info ( "
                            + " ID,LABEL, DESCRIPTION, CREATED,CREATED_FROM) "
                            + " VALUES(?," + "?," + "?," + "?,'" + createdFromUser + "',)");
            prep.setInt(1, addedId);
            prep.setString(2, picture.getLabel().toString());
            prep.setString(3, picture.getDescription());
            prep.setTimestamp(4, new Timestamp(current.getTime()));
            prep.executeUpdate();
        } finally {
            closeQuietly(null, prep);
        }
        return addedId;
    }

    /*
     * Replaces the stored picture info which has the same creation date with
     * the imported one.
     */
    protected synchronized void updatePictureInfoAll(PictureInfo importedInfo)
            throws SQLException {
        PictureInfo oldInfo;
        Integer insetrPictureInfo;
        Integer insertPictVers;

        // The created date identifies the same record across databases, so the local copy is found
        // even though its id differs.
        oldInfo = loadPictureInfoByCreated(importedInfo.getCreated());

        // delete old data
        if (oldInfo.getPicturesId() != null) {
            // Old data goes in this order: location links, then geo links and versions, then the
            // info row.
            this.deletePictureLocationLinks(oldInfo);
            deletePictureVersions(oldInfo);
            deletePictureInfoRow(oldInfo);
        }

        // add new data
        insetrPictureInfo = insertPictureInfoRow(importedInfo);
        for (Location location : importedInfo.getLocationList()) {
            // Locations are matched by created date, so they must already exist locally; a missing
            // one gives a null id and linkPictureLocation skips it.
            this.linkPictureLocationByDate(insetrPictureInfo, location.getCreated());
        }
        for (Picture pictVers : importedInfo.getPictureVersions()) {
            pictVers.setPicturesId(insetrPictureInfo);
            // Files are looked up by MD5 only, never inserted here, so they must have been
            // imported beforehand; an unknown sum leaves a null file id.
            pictVers.setPictureFileId(findPictureFileId(pictVers.getPictureFileMd5Sum()));
            insertPictVers = insertPictureVersion(pictVers, true);
            for (GeoInformation geoImport : pictVers.getAllGeoInformation()) {
                geoImport.setPictureVersionId(insertPictVers.intValue());
                insertGeoInformation(geoImport);
            }
        }
        // The new row kept importedInfo's created date, so renumbering by that date finds the
        // inserted versions.
        renumberPictureVersions(importedInfo);
    }

    /*
     * Replaces the stored map info which has the same creation date with the
     * imported one.
     */
    protected synchronized void updateMapInfoAll(MapInfo importedInfo) throws SQLException {
        MapInfo oldInfo;
        Integer insetrMapInfo;

        // Replaces the local map info with the same created date, like updatePictureInfoAll, but
        // without geo information.
        oldInfo = loadMapInfoByCreated(importedInfo.getCreated());

        // delete old data
        if (oldInfo.getMapId() != null) {
            this.deleteMapLocationLinks(oldInfo);
            deleteMapVersions(oldInfo);
            deleteMapInfoRow(oldInfo);
        }

        // add new data
        insetrMapInfo = insertMapInfoRow(importedInfo);
        for (Location location : importedInfo.getLocationList()) {
            this.linkMapLocationByDate(insetrMapInfo, location.getCreated());
        }
        for (DbMap mapVers : importedInfo.getMapVersions()) {
            mapVers.setMapsId(insetrMapInfo);
            // The map file must already be present locally under the same MD5 sum.
            mapVers.setMapFileId(findMapFileId(mapVers.getMapFileMd5Sum()));
            insertMapVersion(mapVers, true);
        }
        renumberMapVersions(importedInfo);
    }

    // Same work as saveMap, but commit or rollback is left to the caller.
    public synchronized DbMap storeMap(DbMap mapAdded) throws SQLException {
        return storeMapInternal(mapAdded);
    }

    // On failure the error is logged and rolled back before rethrowing; on success commit() runs
    // and its result is not checked.
    public synchronized DbMap saveMap(final DbMap mapAdded) throws SQLException {
        DbMap result;
        try {
            result = storeMapInternal(mapAdded);
        } catch (Exception failure) {
            log.error("statement failed in saveMap", failure);
            rollback();
            throw failure;
        }
        commit();
        return result;
    }

    // Parallel to savePictureInternal: a map without maps id becomes a new map info, otherwise a
    // new version may be added to the stored one. The geo comparison uses the map's geo
    // information list.
    private DbMap storeMapInternal(DbMap mapAdded) throws SQLException {
        boolean newVersionAlways = true;
        Integer mapInfId;
        MapInfo oldInfo;
        boolean newMapCreated;
        Integer insertMapInfo;

        mapInfId = mapAdded.getMapsId();

        if (mapInfId == null) { // information + map
            oldInfo = new MapInfo(mapAdded.getLabel(), mapAdded.getDescription());
            oldInfo.addMap(mapAdded);
            insertMapInfo = insertMapInfo(oldInfo);
        } else {
            // check if label or description has changed.
            oldInfo = this.getMapInfoLight(mapAdded.getMapsId().intValue());
            // The stored label and description are dereferenced and must be non-null; the row is
            // only written when one of them differs.
            if (!oldInfo.getLabel().equals(mapAdded.getLabel()) || //
                    !oldInfo.getDescription().equals(mapAdded.getDescription()))
                updateMapInfoFields(mapAdded.getMapsId(), mapAdded.getLabel(),
                        mapAdded.getDescription());
            MapFile mapFileAdded = mapAdded.getMapFile();
            if (mapFileAdded != null) {
                mapAdded.setMapFileId(storeMapFileBytes(mapFileAdded.getMapData()));
                newMapCreated = true;
            } else {
                newMapCreated = false;
            }
            // a new version is added if the geo-infos are unchanged, or if they changed together with the file
            boolean createVersion = !oldInfo.getLatestMap().getGeoInformation().equals(
                    mapAdded.getGeoInformation()) ? newMapCreated : newVersionAlways;
            if (createVersion) {
                Integer mapVersId = insertMapVersion(mapAdded, false);
                for (GeoInformation geoImport : mapAdded.getGeoInformation()) {
                    geoImport.setMapVersionId(mapVersId.intValue());
                    geoImport.setGeoInfoId((Integer) null);
                    // Each geo entry gets a fresh id and is linked to the new map version only.
                    this.insertGeoInformation(geoImport);
                }
                renumberMapVersions(oldInfo);
            }
            insertMapInfo = null;
        }
        // Returns the highest version of the map info after the save.
        return this.getMap((insertMapInfo == null ? mapInfId : insertMapInfo).intValue());
    }

    // Keeps a given created date and creator, otherwise uses now and this identity; the insert
    // runs as a batch with a single entry.
    private Integer insertMapInfoRow(MapInfo mapInfo) throws SQLException {
        PreparedStatement prep = null;

        Date current = new Date();
        Integer addedId;
        addedId = nextSequenceValue("MAP_INFO_ID_SEQ");
        UUID createdFromUser;
        UUID storageIdentity = this.identityId;

        if (mapInfo.getCreated() != null) {
            current = mapInfo.getCreated();
        }
        if (mapInfo.getCreatedFrom() != null) {
            createdFromUser = mapInfo.getCreatedFrom();
        } else {
            createdFromUser = storageIdentity;
        }

        try {
            prep = this.prepare("INSERT INTO map_info (  ID,LABEL, DESCRIPTION, CREATED,CREATED_FROM)  VALUES(?,?,?,?,'"
                    + createdFromUser + "',);");
            prep.setInt(1, addedId);
            prep.setString(2, mapInfo.getLabel());
            prep.setString(3, mapInfo.getDescription());
            prep.setTimestamp(4, new Timestamp(current.getTime()));
            prep.addBatch();
            prep.executeBatch();
        } finally {
            closeQuietly(null, prep);
        }
        return addedId;
    }

    // A null id or a failed query gives false; the failure is only logged.
    protected synchronized boolean mapExists(Integer mapId) {
        ResultSet rs = null;
        PreparedStatement query = null;
        boolean result = false;

        Integer rowCount = 0;

        if (mapId != null) {
            try {
                query = this.prepare("SELECT count(id) idcount from map_info where id = '"
                        + mapId + "'");
                rs = query.executeQuery();
                while (rs.next()) {
                    rowCount = rs.getInt("idcount");
                }
            } catch (SQLException e) {
                log.error("SQL statement failed in existsMapInDb", e);
            } finally {
                closeQuietly(rs, query);
            }
        }


        return (rowCount > 0) ? true : result;
    }

    /**
     * Checks if a PictureInfo instance exists in the database.
     *
     * @param pictureInfo the PictureInfo instance that should get checked
     * @return true if the PictureInfo instance exists in the database at least one time, otherwise false
     */
    protected synchronized boolean pictureInfoExists(PictureInfo pictureInfo) {
        // A null id gives false without a query; a failed query also gives false.
        ResultSet rs = null;
        PreparedStatement query = null;
        boolean result = false;

        Integer id = pictureInfo.getPicturesId();
        Integer rowCount = 0;

        if (id != null) {
            try {
                query = this
                        .prepare("SELECT count(id) idcount from picture_info where id = '"
                                + id
                                + "'");
                rs = query.executeQuery();
                while (rs.next()) {
                    rowCount = rs.getInt("idcount");
                }
            } catch (SQLException e) {
                log.error("SQL statement failed in existsPictureInfoInDb", e);
            } finally {
                closeQuietly(rs, query);
            }
        }
        return (rowCount > 0) ? true : result;
    }

    protected synchronized boolean mapFileExists(String md5Sum) {
        return this.findMapFileId(md5Sum) != null;
    }

    // A null sum returns null without a query; failures are logged and also give null.
    protected synchronized Integer findMapFileId(String md5Sum) {
        Integer result = null;
        if (md5Sum == null)
            return result;
        PreparedStatement prep = null;
        ResultSet rs = null;
        try {
            prep = prepare("SELECT id from map_files where md5sum = ?");
            prep.setString(1, md5Sum);
            rs = prep.executeQuery();
            while (rs.next()) {
                result = rs.getInt("id");
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in getMapFile", e);
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    /**
     * Checks if the PictureFile instance (md5Sum) exists in the database.
     *
     * @return true if the PictureFile instance exists in the database at least one time, otherwise false
     */
    protected synchronized boolean pictureFileExists(String md5Sum) {
        return this.findPictureFileId(md5Sum) != null;
    }

    // A null sum returns null without a query; the last matching id wins.
    protected synchronized Integer findPictureFileId(String md5Sum) {
        Integer result = null;
        if (md5Sum == null)
            return result;
        PreparedStatement prep = null;
        ResultSet rs = null;
        try {
            prep = prepare("SELECT id from picture_files where md5sum = ?");
            prep.setString(1, md5Sum);
            rs = prep.executeQuery();
            while (rs.next()) {
                result = rs.getInt("id");
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in getPictureFile", e);
        } finally {
            closeQuietly(rs, prep);
        }
        return result;

    }

    // Tests the version id, not the pictures id; null gives false.
    protected synchronized boolean pictureVersionExists(Picture pictureVersion) {
        ResultSet rs = null;
        PreparedStatement query = null;
        boolean result = false;

        Integer id = pictureVersion.getPictureVersionId();
        Integer rowCount = 0;

        if (id != null) {
            try {
                query = this
                        .prepare("SELECT count(id) idcount from picture_version where id = '"
                                + id
                                + "'");
                rs = query.executeQuery();
                while (rs.next()) {
                    rowCount = rs.getInt("idcount");
                }
            } catch (SQLException e) {
                log.error("SQL statement failed in existsPictureVersionInDb", e);
            } finally {
                closeQuietly(rs, query);
            }
        }
        return (rowCount > 0) ? true : result;
    }

    // The location comes first, followed by all its descendants in depth-first order.
    protected synchronized LocationStore loadLocationStore(Location location)
            throws SQLException {
        LocationStore result = new LocationStore();
        result.add(location);
        for (Location child : loadChildLocations(location)) {
            result.add(child);
        }
        return result;
    }

    // Children come from the location's child timestamp list, which loadLocation fills only when
    // loadAll is true, and each child is loaded with loadAll so the recursion can go on. Example:
    // A with children B and D, B with child C, yields B, C, D. A timestamp matching no row is
    // skipped.
    private ArrayList<Location> loadChildLocations(Location location) throws SQLException {
        ArrayList<Location> result = new ArrayList<>();
        for (Date childDate : location.getChildrenTimestampList()) {
            Integer locId = this.findLocationIdByCreated(childDate);
            if (locId != null) {
                Location locChild = this.getLocationWith(locId.intValue(), true);
                result.add(locChild);
                for (Location grandChild : loadChildLocations(locChild)) {
                    result.add(grandChild);
                }
            }
        }
        return result;
    }

    public synchronized LocationStore loadAllLocations() throws SQLException {
        return searchLocations(null);
    }

    // A real search returns locations whose label matches any word or whose description matches
    // any word; a wildcard or empty search returns all. Results are ordered by label and
    // description, and each hit is loaded fully.
    public synchronized LocationStore searchLocations(DataCache filter)
            throws SQLException {
        ResultSet rs = null;
        LocationStore result = new LocationStore();
        DataCache searchInfos = (filter == null) ? new DataCache() : filter;

        /*
         * 1=1 entspricht TRUE.
         */
        String strWhere = " 1=1 ";
        String location = "";
        String labelAll = "";
        String description = "";
        String words = "";
        String label = "";

        // Builds the same per-word "like" lists as searchIdentities, with doubled single quotes.
        for (String sText : searchInfos.getWords()) {
            String escaped = String.valueOf(sText).replace("'", "''");
            words = words + sText;
            String locationJoin = (location == "") ? "" : " or ";
            String descJoin = (description == "") ? "" : " or ";
            label = label + ((label == "") ? "" : " or ") + "upper(label) like upper('%" + escaped + "%')";
            description = description + descJoin + "upper(description) like upper('%" + escaped + "%')";
            location = location + locationJoin + "upper(location) like upper('%" + escaped + "%')";
            labelAll = labelAll + ((labelAll == "") ? "" : " and ") + "upper(label) like upper('%" + escaped + "%')";
        }

        if (!words.equals("*") && !words.equals("?")
                && !words.equals("%") && !words.equals("")) {
            strWhere = label;
        } else {
            // Match-all: description becomes " 1=1 " and strWhere keeps " 1=1 ".
            description = " 1=1 ";
        }

        PreparedStatement prep = null;
        try {
            prep = prepare("SELECT id from location where " + strWhere + " or " + description
                    + " order by label, description");
            rs = prep.executeQuery();

            while (rs.next()) {
                result.add(this.getLocationWith(rs.getInt("id"), true));
            }
        } finally {
            closeQuietly(rs, prep);
        }

        return result;
    }

    public synchronized Location getLocation(int locationId) {
        return getLocationWith(locationId, false);
    }

    public synchronized Location getLocationWith(int locationId, boolean loadAll) {
        return loadLocation(Integer.valueOf(locationId), loadAll, null);
    }

    // With a created date the row is found by that date and the id is ignored; otherwise by id.
    // Every load sets parent ids and parent dates. loadAll adds child dates and ids plus the maps
    // and pictures, and because loadAll is also passed as withDeleted, deleted maps and pictures
    // are included too. Returns null when nothing matches or a query fails.
    protected synchronized Location loadLocation(Integer locationId, boolean loadAll,
            Date created) {
        Location result = null;
        PreparedStatement prep = null;
        ResultSet rs = null;

        try {
            if (created != null) {
                prep = prepare("SELECT id, label, type_id, description, created_from, "
                        + "created, modified_from, modified, local_origin_latitude, local_origin_longitude "
                        + "FROM location  "
                        + "WHERE created = ? ");
                prep.setTimestamp(1, new Timestamp(created.getTime()));
            } else {
                prep = prepare("SELECT id, label, type_id, description, created_from, "
                        + "created, modified_from, modified, local_origin_latitude, local_origin_longitude "
                        + "FROM location  "
                        + "WHERE id = ? ");
                prep.setInt(1, locationId);
            }
            rs = prep.executeQuery();
            while (rs.next()) {
                Integer currentId = rs.getInt("id");
                String label = rs.getString("label");
                Integer typeId = rs.getInt("type_id");
                // Each row costs another query to turn the type id into its label.
                String typeDesc = getLocationTypeLabel(typeId);
                String desc = rs.getString("description");
                Date createdDate = toDate(rs.getTimestamp("created"));
                UUID createdFromCode = UUID.fromString(rs.getString("created_from"));
                Date modifiedDate = toDate(rs.getTimestamp("modified"));
                String modFromString = rs.getString("modified_from");
                UUID modFromCode = null;
                if (modFromString != null)
                    modFromCode = UUID.fromString(modFromString);
                Double localOriginLatitude = ResultSetReader.getDouble(rs, "local_origin_latitude");
                Double localOriginLongitude = ResultSetReader.getDouble(rs, "local_origin_longitude");

                Location location = new Location(currentId, label, desc, typeId, typeDesc,
                        createdDate, createdFromCode, modifiedDate, modFromCode,
                        localOriginLatitude, localOriginLongitude);

                location.setParentList(this.getParentLocationIds(currentId));
                location.setParentTimestampList(this.getParentLocationDates(currentId));

                if (loadAll) {
                    location.setParentTimestampList(this.getParentLocationDates(currentId));
                    location.setChildrenTimestampList(this.getChildLocationDates(currentId));
                    location.setChildList(this.getChildLocationIds(currentId));
                    location.addMaps(this.getMapsOfLocation(currentId, loadAll));
                    location.addPictures(this.getPicturesOfLocation(currentId, loadAll));
                }
                result = location;
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in getFile", e);
        } finally {
            closeQuietly(rs, prep);
        }

        return result;
    }

    protected synchronized Location getPictureLocationByCreated(Date picCreatedDate) {
        return loadPictureLocation((Integer) null, picCreatedDate);
    }

    public synchronized Location getPictureLocation(Integer pictureId) {
        return loadPictureLocation(pictureId, (Date) null);
    }

    // Finds the location linked to a picture, either by picture id or by the picture's created
    // date. Parents are set as objects, ids and dates; children are not loaded. The local origin
    // is set only when both coordinates are present. With several linked rows the last wins, and
    // an empty Location, never null, comes back when there is none.
    private Location loadPictureLocation(Integer id, Date pictCreatedDate) {
        Location result = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        try {
            if (id != null) {
                prep = prepare("SELECT l.id id, l.label label, l.type_id type_id, l.description description, l.local_origin_latitude origin_latitude, l.local_origin_longitude origin_longitude  "
                        + "FROM location l, location_picture_intersect i "
                        + "WHERE l.id = i.location_id "
                        + "AND i.picture_id = ? ");
                prep.setInt(1, id);
            }
            else {
                prep = prepare("SELECT l.id id, l.label label, l.type_id type_id, l.description description, l.local_origin_latitude origin_latitude, l.local_origin_longitude origin_longitude , i.picture_id picture_id "
                        + "FROM location l, location_picture_intersect i "
                        + "WHERE l.id = i.location_id "
                        + "AND i.picture_id = (SELECT id FROM picture_info WHERE created = ?) ");
                prep.setTimestamp(1, new Timestamp(pictCreatedDate.getTime()));
            }
            rs = prep.executeQuery();
            while (rs.next()) {
                Integer tempId = rs.getInt("id");
                String tempLabel = rs.getString("label");
                Integer tempTypeId = rs.getInt("type_id");
                String tempDescription = rs.getString("description");
                Double latitude = ResultSetReader.getDouble(rs, "origin_latitude");
                Double longitude = ResultSetReader.getDouble(rs, "origin_longitude");

                Location temp = new Location();
                temp.setLocationId(tempId);
                temp.setLabel(tempLabel);
                temp.setDescription(tempDescription);
                temp.setType(this.getLocationTypeLabel(tempTypeId));
                temp.setTypeId(tempTypeId);
                if (latitude != null && longitude != null) {
                    temp.setLocalOrigin(new UtmCoordinate(latitude.doubleValue(), longitude.doubleValue()));
                }
                temp.setParentListLocation(this.getParentLocations(tempId));
                temp.setParentList(this.getParentLocationIds(tempId));
                temp.setParentTimestampList(this.getParentLocationDates(tempId));
                result = temp;
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in getLocationOfPicture", e);
        } finally {
            closeQuietly(rs, prep);
        }
        return (result == null) ? new Location() : result;
    }

    protected synchronized Location getMapLocationByCreated(Date mapCreatedDate) {
        return loadMapLocation(null, mapCreatedDate);
    }

    public synchronized Location getMapLocation(Integer mapId) {
        return loadMapLocation(mapId, (Date) null);
    }

    // Same as loadPictureLocation, through location_map_intersect and map_info.
    private Location loadMapLocation(Integer id, Date mapCreatedDate) {
        Location result = null;
        PreparedStatement prep = null;
        ResultSet rs = null;
        try {
            if (id != null) {
                prep = prepare("SELECT l.id id, l.label label, l.type_id type_id, l.description description, l.local_origin_latitude origin_latitude, l.local_origin_longitude origin_longitude  "
                        + "FROM location l, location_map_intersect i "
                        + "WHERE l.id = i.location_id "
                        + "AND i.map_id = ? ");
                prep.setInt(1, id);
            }
            else {
                prep = prepare("SELECT l.id id, l.label label, l.type_id type_id, l.description description, l.local_origin_latitude origin_latitude, l.local_origin_longitude origin_longitude , i.map_id map_id "
                        + "FROM location l, location_map_intersect i "
                        + "WHERE l.id = i.location_id "
                        + "AND i.map_id = (SELECT id FROM map_info WHERE created = ?) ");
                prep.setTimestamp(1, new Timestamp(mapCreatedDate.getTime()));
            }
            rs = prep.executeQuery();
            while (rs.next()) {
                Integer tempId = rs.getInt("id");
                String tempLabel = rs.getString("label");
                Integer tempTypeId = rs.getInt("type_id");
                String tempDescription = rs.getString("description");
                Double latitude = ResultSetReader.getDouble(rs, "origin_latitude");
                Double longitude = ResultSetReader.getDouble(rs, "origin_longitude");

                Location temp = new Location();
                temp.setLocationId(tempId);
                temp.setLabel(tempLabel);
                temp.setDescription(tempDescription);
                temp.setType(this.getLocationTypeLabel(tempTypeId));
                temp.setTypeId(tempTypeId);
                if (latitude != null && longitude != null) {
                    temp.setLocalOrigin(new UtmCoordinate(latitude.doubleValue(), longitude.doubleValue()));
                }
                temp.setParentListLocation(this.getParentLocations(tempId));
                temp.setParentList(this.getParentLocationIds(tempId));
                temp.setParentTimestampList(this.getParentLocationDates(tempId));
                result = temp;
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in getLocationOfMap", e);
        } finally {
            closeQuietly(rs, prep);
        }
        return (result == null) ? new Location() : result;
    }

    public synchronized Location saveLocation(Location location)
            throws SQLException {
        return saveLocationWith(location, false);
    }

    // A blank label saves nothing and returns null. A new location is inserted and linked to the
    // parents in its parent id list. An existing one is compared with the stored row and updated
    // when label, description, type or a non-null local origin differ; its parent links are then
    // replaced. The result is reloaded through getLocation.
    public synchronized Location saveLocationWith(Location location, boolean isImport)
            throws SQLException {
        Location result = null;
        Integer newLocationId = null;
        Integer id = location.getId();
        Location oldLocation;

        if (!location.getLabel().trim().equals("")) {
            if (id == null) {
                newLocationId = insertLocation(location);
                location.setLocationId(newLocationId);
                this.linkLocationParents(location);
            } else {
                // For an import, loadLocation looks the row up by created date and ignores the id,
                // so the local copy is found even when the ids differ between databases.
                if (isImport)
                    oldLocation = loadLocation(location.getId(), true, location.getCreated());
                else
                    oldLocation = loadLocation(location.getId(), false, null);

                if (!oldLocation.getLabel().equals(location.getLabel()) ||
                        !oldLocation.getDescription().equals(location.getDescription()) ||
                        !oldLocation.getTypeId().equals(location.getTypeId()) ||
                        (location.getLocalOrigin() != null && !location.getLocalOrigin().equals(oldLocation.getLocalOrigin()))) {
                    // An imported location carries the other database's id, so the local row's
                    // id is used for the update.
                    Integer givenId = location.getId();
                    location.setLocationId(oldLocation.getId());
                    updateLocation(location, false);
                    location.setLocationId(givenId);
                    newLocationId = oldLocation.getId();
                }
                // Parent links are rewritten even when no field changed; the delete uses the
                // stored row's id.
                this.deleteLocationParents(oldLocation);
                this.linkLocationParents(location);
            }

            // When nothing changed newLocationId stays null, and the location is reloaded by the
            // id it was passed with.
            result = this.getLocation(((newLocationId == null) ? id : newLocationId).intValue());
        }
        return result;
    }

    // With no created date the row gets now and this identity; otherwise the created date and the
    // location's own creator are kept, and that creator must be non-null. The insert runs as a
    // batch with a single entry; the new id is returned.
    protected synchronized Integer insertLocation(Location location) throws SQLException {
        PreparedStatement prep = null;
        Date current = new Date();
        Integer addedId = nextSequenceValue("LOCATION_ID_SEQ");
        Date createdDate = location.getCreated();
        UUID createdFromUser = location.getCreatedFrom();
        if (createdDate == null) {
            createdFromUser = identityId;
        } else {
            current = createdDate;
        }
        try {
            prep = this.prepare(
                    "INSERT INTO location (ID, LABEL, TYPE_ID, DESCRIPTION, CREATED, CREATED_FROM, local_origin_latitude, local_origin_longitude)"
                            + " VALUES(?, ?, ?, ?, ?, ?, ?, ?);");
            prep.setInt(1, addedId);
            prep.setString(2, location.getLabel());
            prep.setInt(3, location.getTypeId());
            prep.setString(4, location.getDescription());
            prep.setTimestamp(5, new Timestamp(current.getTime()));
            prep.setString(6, createdFromUser.toString());
            UtmCoordinate localOrigin = location.getLocalOrigin();
            if (localOrigin != null) {
                prep.setDouble(7, localOrigin.getLatitude());
                prep.setDouble(8, localOrigin.getLongitude());
            }
            else {
                prep.setNull(7, Types.DOUBLE);
                prep.setNull(8, Types.DOUBLE);
            }
            prep.addBatch();
            prep.executeBatch();
        } finally {
            closeQuietly(null, prep);
        }
        return addedId;

    }

    // Each parent id gets a link with the current time unless the link exists already; null ids
    // are skipped.
    protected synchronized void linkLocationParents(Location location) throws SQLException {
        PreparedStatement prep = null;
        PreparedStatement prepIn = null;
        ResultSet rsIn = null;
        Date current = new Date();
        Integer locationChildId = location.getId();
        for (Integer parentId : location.getParentList()) {
            if (locationChildId != null && parentId != null) {
                try {
                    prepIn = prepare("SELECT count(location_parent_id) count from location_location_intersect where location_parent_id = ? and location_child_id = ?;");
                    prepIn.setInt(1, parentId);
                    prepIn.setInt(2, locationChildId);
                    rsIn = prepIn.executeQuery();
                    int RowCntIn = 0;
                    while (rsIn.next()) {
                        RowCntIn = rsIn.getInt("count");
                    }

                    if (RowCntIn == 0) {
                        prep = this
                                .prepare("INSERT INTO location_location_intersect ( "
                                        + " location_parent_id, location_child_id, created)"
                                        + "  VALUES(?,?,?);");
                        prep.setInt(1, parentId);
                        prep.setInt(2, locationChildId);
                        prep.setTimestamp(3, new Timestamp(current.getTime()));
                        prep.addBatch();
                        prep.executeBatch();
                    }
                } finally {
                    closeQuietly(rsIn, prepIn);
                    closeQuietly(null, prep);
                }
            }
        }
    }

    // Links this location under each parent in its parent timestamp list, resolving both sides by
    // created timestamps through subqueries. The link is inserted only when it is absent. An
    // SQLException for one parent is swallowed and the loop goes on with the next; a null created
    // date on the location skips every parent.
    protected synchronized void linkLocationChildren(Location location) {
        PreparedStatement prep = null;
        PreparedStatement prepIn = null;
        ResultSet rsIn = null;
        Date createdDate = location.getCreated();
        Date current = new Date();
        for (Date parentCreated : location.getParentTimestampList()) {
            if (parentCreated != null && createdDate != null) {
                try {
                    prepIn = prepare("SELECT count(location_parent_id) count from location_location_intersect where location_parent_id = (select id from location where created = ?) and location_child_id = (select id from location where created = ?);");
                    prepIn.setTimestamp(1, new Timestamp(parentCreated.getTime()));
                    prepIn.setTimestamp(2, new Timestamp(createdDate.getTime()));
                    rsIn = prepIn.executeQuery();
                    int RowCntIn = 0;
                    while (rsIn.next()) {
                        RowCntIn = rsIn.getInt("count");
                    }

                    if (RowCntIn == 0) {
                        prep = this
                                .prepare("INSERT INTO location_location_intersect ( "
                                        + " location_parent_id, location_child_id, created)"
                                        + "  VALUES((select id from location where created = ?) "
                                        + ",(select id from location where created = ?)"
                                        + ",?);");
                        prep.setTimestamp(1, new Timestamp(parentCreated.getTime()));
                        prep.setTimestamp(2, new Timestamp(createdDate.getTime()));
                        prep.setTimestamp(3, new Timestamp(current.getTime()));
                        prep.addBatch();
                        prep.executeBatch();
                    }
                } catch (SQLException e) {
                } finally {
                    closeQuietly(rsIn, prepIn);
                    closeQuietly(null, prep);
                }
            }
        }
    }

    // Removes every link in which this location is the child; its links as a parent stay.
    private void deleteLocationParents(Location location) throws SQLException {
        Integer locationChildId = location.getId();
        PreparedStatement prep = null;
        PreparedStatement prepIn = null;
        ResultSet rsIn = null;
        try {
            prepIn = prepare("SELECT count(location_parent_id) count from location_location_intersect where location_child_id = ?;");
            prepIn.setInt(1, locationChildId);
            rsIn = prepIn.executeQuery();
            int RowCntIn = 0;
            while (rsIn.next()) {
                RowCntIn = rsIn.getInt("count");
            }

            if (RowCntIn > 0) {
                prep = this.prepare("DELETE from location_location_intersect where location_child_id = ?;");
                prep.setInt(1, locationChildId);
                prep.addBatch();
                prep.executeBatch();
            }
        } finally {
            closeQuietly(rsIn, prepIn);
            closeQuietly(null, prep);
        }
    }

    // Removes the link rows outright rather than marking them deleted.
    private void deletePictureLocationLinks(PictureInfo pictureInfo) throws SQLException {
        removePictureLocationLinks(pictureInfo, false);
    }

    /**
     * Marks the location links of a picture as deleted ({@code doDelete}) or
     * removes them.
     */
    private void removePictureLocationLinks(PictureInfo pictureInfo,
            boolean doDelete) throws SQLException {
        Integer id = pictureInfo.getPicturesId();
        if (id != null) {
            PreparedStatement prep = null;
            PreparedStatement prepIn = null;
            ResultSet rsIn = null;
            try {
                prepIn = prepare("SELECT count(location_id) count from location_picture_intersect where picture_id = ?;");
                prepIn.setInt(1, id);
                rsIn = prepIn.executeQuery();
                int RowCntIn = 0;
                while (rsIn.next()) {
                    RowCntIn = rsIn.getInt("count");
                }

                if (RowCntIn > 0) {
                    String query;
                    if (doDelete)
                        query = "UPDATE location_picture_intersect SET  deleted = ?, modified = ? where picture_id = ?;";
                    else
                        query = "DELETE from location_picture_intersect where picture_id = ?;";
                    prep = prepare(query);
                    if (doDelete) {
                        Date modifiedDate = new Date();
                        prep.setTimestamp(1, new Timestamp(modifiedDate.getTime()));
                        prep.setTimestamp(2, new Timestamp(modifiedDate.getTime()));
                        prep.setInt(3, id);
                    } else
                        prep.setInt(1, id);
                    prep.addBatch();
                    prep.executeBatch();
                }
            } finally {
                closeQuietly(rsIn, prepIn);
                closeQuietly(null, prep);
            }
        }

    }

    private void deleteMapLocationLinks(MapInfo mapInfo) throws SQLException {
        removeMapLocationLinks(mapInfo, false);
    }

    /**
     * Marks the location links of a map as deleted ({@code doDelete}) or
     * removes them.
     */
    private void removeMapLocationLinks(MapInfo mapInfo, boolean doDelete)
            throws SQLException {
        Integer id = mapInfo.getMapId();
        if (id != null) {
            PreparedStatement prep = null;
            PreparedStatement prepIn = null;
            ResultSet rsIn = null;
            try {
                prepIn = prepare("SELECT count(location_id) count from location_map_intersect where map_id = ?;");
                prepIn.setInt(1, id);
                rsIn = prepIn.executeQuery();
                int RowCntIn = 0;
                while (rsIn.next()) {
                    RowCntIn = rsIn.getInt("count");
                }

                if (RowCntIn > 0) {
                    String query;
                    if (doDelete)
                        query = "UPDATE location_map_intersect SET  deleted = ?, modified = ? where map_id = ?;";
                    else
                        query = "DELETE from location_map_intersect where map_id = ?;";
                    prep = prepare(query);
                    if (doDelete) {
                        Date modifiedDate = new Date();
                        prep.setTimestamp(1, new Timestamp(modifiedDate.getTime()));
                        prep.setTimestamp(2, new Timestamp(modifiedDate.getTime()));
                        prep.setInt(3, id);
                    } else
                        prep.setInt(1, id);
                    prep.addBatch();
                    prep.executeBatch();
                }
            } finally {
                closeQuietly(rsIn, prepIn);
                closeQuietly(null, prep);
            }
        }

    }

    private void deletePictureInfoRow(PictureInfo pictureInfo) throws SQLException {
        removePictureInfoRow(pictureInfo, false);
    }

    // doDelete true sets deleted and modified to now and keeps the row; false removes it. The
    // count first skips the statement when no row exists.
    private void removePictureInfoRow(PictureInfo pictureInfo, boolean doDelete)
            throws SQLException {
        Integer id = pictureInfo.getPicturesId();
        if (id != null) {
            PreparedStatement prep = null;
            PreparedStatement prepIn = null;
            ResultSet rsIn = null;
            try {
                prepIn = prepare("SELECT count(id) count from picture_info where id = ?;");
                prepIn.setInt(1, id);
                rsIn = prepIn.executeQuery();
                int RowCntIn = 0;
                while (rsIn.next()) {
                    RowCntIn = rsIn.getInt("count");
                }
                if (RowCntIn > 0) {
                    String query;
                    if (doDelete)
                        query = "UPDATE picture_info SET  deleted = ?, modified = ? where id = ?;";
                    else
                        query = "DELETE from picture_info where id = ?;";
                    prep = prepare(query);
                    if (doDelete) {
                        Date modifiedDate = new Date();
                        prep.setTimestamp(1, new Timestamp(modifiedDate.getTime()));
                        prep.setTimestamp(2, new Timestamp(modifiedDate.getTime()));
                        prep.setInt(3, id);
                    } else
                        prep.setInt(1, id);
                    prep.addBatch();
                    prep.executeBatch();
                }
            } finally {
                closeQuietly(rsIn, prepIn);
                closeQuietly(null, prep);
            }
        }
    }

    // Hard delete of the map info row; removeMapInfoRow with true only marks it.
    private void deleteMapInfoRow(MapInfo mapInfo) throws SQLException {
        removeMapInfoRow(mapInfo, false);
    }

    private void removeMapInfoRow(MapInfo mapInfo, boolean doDelete)
            throws SQLException {
        Integer id = mapInfo.getMapId();
        if (id != null) {
            PreparedStatement prep = null;
            PreparedStatement prepIn = null;
            ResultSet rsIn = null;
            try {
                prepIn = prepare("SELECT count(id) count from map_info where id = ?;");
                prepIn.setInt(1, id);
                rsIn = prepIn.executeQuery();
                int RowCntIn = 0;
                while (rsIn.next()) {
                    RowCntIn = rsIn.getInt("count");
                }
                if (RowCntIn > 0) {
                    String query;
                    if (doDelete)
                        query = "UPDATE map_info SET  deleted = ?, modified = ? where id = ?;";
                    else
                        query = "DELETE from map_info where id = ?;";
                    prep = prepare(query);
                    if (doDelete) {
                        Date modifiedDate = new Date();
                        prep.setTimestamp(1, new Timestamp(modifiedDate.getTime()));
                        prep.setTimestamp(2, new Timestamp(modifiedDate.getTime()));
                        prep.setInt(3, id);
                    } else
                        prep.setInt(1, id);
                    prep.addBatch();
                    prep.executeBatch();
                }
            } finally {
                closeQuietly(rsIn, prepIn);
                closeQuietly(null, prep);
            }
        }
    }

    // The geo links are removed first, while the version rows still exist, because
    // deletePictureGeoLinks finds them through picture_version.
    private void deletePictureVersions(PictureInfo pictureInfo) throws SQLException {
        Integer id = pictureInfo.getPicturesId();
        if (id != null) {
            deletePictureGeoLinks(id);
            PreparedStatement prep = null;
            PreparedStatement prepIn = null;
            ResultSet rsIn = null;
            try {
                prepIn = prepare("SELECT count(id) count from picture_version where pictures_id = ?;");
                prepIn.setInt(1, id);
                rsIn = prepIn.executeQuery();
                int RowCntIn = 0;
                while (rsIn.next()) {
                    RowCntIn = rsIn.getInt("count");
                }
                if (RowCntIn > 0) {
                    prep = prepare("DELETE from picture_version where pictures_id = ?;");
                    prep.setInt(1, id);
                    prep.addBatch();
                    prep.executeBatch();
                }
            } finally {
                closeQuietly(rsIn, prepIn);
                closeQuietly(null, prep);
            }
        }
    }

    // Counts geo rows linked to any version of this picture; when there are any, the links are
    // deleted and unreferenced geoinformation rows are cleaned up.
    private void deletePictureGeoLinks(Integer pictureId) throws SQLException {
        if (pictureId != null) {
            PreparedStatement prep = null;
            PreparedStatement prepIn = null;
            ResultSet rsIn = null;
            try {
                prepIn = prepare("SELECT count(g.id) count from geoinformation g, geo_picture_version_inter i where g.id = i.geo_info_id and i.picture_version_id in (select id from picture_version where pictures_id = ?);");
                prepIn.setInt(1, pictureId);
                rsIn = prepIn.executeQuery();
                int RowCntIn = 0;
                while (rsIn.next()) {
                    RowCntIn = rsIn.getInt("count");
                }
                if (RowCntIn > 0) {
                    prep = prepare("DELETE from geo_picture_version_inter where picture_version_id in (select id from picture_version where pictures_id = ?);");
                    prep.setInt(1, pictureId);
                    prep.addBatch();
                    prep.executeBatch();
                    deleteOrphanGeoInformation();
                }
            } finally {
                closeQuietly(rsIn, prepIn);
                closeQuietly(null, prep);
            }
        }
    }

    // A row counts as orphaned when geo_picture_version_inter does not reference it; only that
    // table is checked, so rows linked only through geo_map_version_inter match as well. The count
    // skips the delete when nothing matches.
    private void deleteOrphanGeoInformation() throws SQLException {
        PreparedStatement prep = null;
        PreparedStatement prepIn = null;
        ResultSet rsIn = null;
        try {
            prepIn = prepare("SELECT count(id) count from geoinformation where id not in (select geo_info_id from geo_picture_version_inter);");
            rsIn = prepIn.executeQuery();
            int RowCntIn = 0;
            while (rsIn.next()) {
                RowCntIn = rsIn.getInt("count");
            }
            if (RowCntIn > 0) {
                prep = prepare("DELETE from geoinformation where id not in (select geo_info_id from geo_picture_version_inter);");
                prep.addBatch();
                prep.executeBatch();
            }
        } finally {
            closeQuietly(rsIn, prepIn);
            closeQuietly(null, prep);
        }
    }

    // Removes the version rows only; map geo links and geo rows are not touched here.
    private void deleteMapVersions(MapInfo mapInfo) throws SQLException {
        Integer id = mapInfo.getMapId();
        if (id != null) {
            PreparedStatement prep = null;
            PreparedStatement prepIn = null;
            ResultSet rsIn = null;
            try {
                prepIn = prepare("SELECT count(id) count from map_versions where maps_id = ?;");
                prepIn.setInt(1, id);
                rsIn = prepIn.executeQuery();
                int RowCntIn = 0;
                while (rsIn.next()) {
                    RowCntIn = rsIn.getInt("count");
                }
                if (RowCntIn > 0) {
                    prep = prepare("DELETE from map_versions where maps_id = ?;");
                    prep.setInt(1, id);
                    prep.addBatch();
                    prep.executeBatch();
                }
            } finally {
                closeQuietly(rsIn, prepIn);
                closeQuietly(null, prep);
            }
        }
    }

    public synchronized void linkPictureToLocation(Picture picture, Location location) throws SQLException {
        linkPictureLocation(picture.getPicturesId(), location.getId());
    }

    public synchronized void linkPictureInfoToLocation(PictureInfo pictureInfo, Location location) throws SQLException {
        linkPictureLocation(pictureInfo.getPicturesId(), location.getId());
    }

    // Inserts only when the picture has no location link at all, so a picture keeps its first
    // location and a later link to another location is skipped. A null id on either side skips
    // everything.
    private void linkPictureLocation(Integer pictureId, Integer locationId) throws SQLException {
        Date current = new Date();
        if (locationId != null && pictureId != null) {
            PreparedStatement prep = null;
            PreparedStatement prepIn = null;
            ResultSet rsIn = null;
            try {
                prepIn = prepare("SELECT count(location_id) count from location_picture_intersect where picture_id = ?;");
                prepIn.setInt(1, pictureId);
                rsIn = prepIn.executeQuery();
                int RowCntIn = 0;
                while (rsIn.next()) {
                    RowCntIn = rsIn.getInt("count");
                }
                if (RowCntIn == 0) {
                    prep = prepare("INSERT INTO location_picture_intersect (  location_id, picture_id, created)  VALUES(?,?,?);");
                    prep.setInt(1, locationId);
                    prep.setInt(2, pictureId);
                    prep.setTimestamp(3, new Timestamp(current.getTime()));
                    prep.addBatch();
                    prep.executeBatch();
                }
            } finally {
                closeQuietly(rsIn, prepIn);
                closeQuietly(null, prep);
            }
        }
    }

    private void linkPictureLocationByDate(Integer pictureId, Date locationCreated) throws SQLException {
        // The location id is looked up by created date; a date with no match gives null, which
        // skips the link.
        linkPictureLocation(pictureId, findLocationIdByCreated(locationCreated));
    }

    // Removes every location link of the picture info outright; a null pictures id does nothing.
    public synchronized void unlinkPictureLocations(Picture picture) throws SQLException {
        PreparedStatement prep = null;
        Integer id = picture.getPicturesId();
        if (id != null) {
            ResultSet rsIn = null;
            try {
                PreparedStatement prepIn = prepare("SELECT count(location_id) count from location_picture_intersect where picture_id = ?;");
                prepIn.setInt(1, id);
                rsIn = prepIn.executeQuery();
                int RowCntIn = 0;
                while (rsIn.next()) {
                    RowCntIn = rsIn.getInt("count");
                }
                if (RowCntIn > 0) {
                    prep = prepare("DELETE from location_picture_intersect where picture_id = ?;");
                    prep.setInt(1, id);
                    prep.addBatch();
                    prep.executeBatch();
                }
            } finally {
                closeQuietly(rsIn, prep);
            }
        }
    }

    public synchronized void unlinkMapLocations(DbMap map) throws SQLException {
        PreparedStatement prep = null;
        Integer id = map.getMapsId();
        if (id != null) {
            ResultSet rsIn = null;
            try {
                PreparedStatement prepIn = prepare("SELECT count(location_id) count from location_map_intersect where map_id = ?;");
                prepIn.setInt(1, id);
                rsIn = prepIn.executeQuery();
                int RowCntIn = 0;
                while (rsIn.next()) {
                    RowCntIn = rsIn.getInt("count");
                }
                if (RowCntIn > 0) {
                    prep = prepare("DELETE from location_map_intersect where map_id = ?;");
                    prep.setInt(1, id);
                    prep.addBatch();
                    prep.executeBatch();
                }
            } finally {
                closeQuietly(rsIn, prep);
            }
        }
    }

    public synchronized void linkMapToLocation(DbMap map, Location location) throws SQLException {
        linkMapLocation(map.getMapsId(), location.getId());
    }

    public synchronized void linkMapInfoToLocation(MapInfo mapInfo, Location location) throws SQLException {
        linkMapLocation(mapInfo.getMapId(), location.getId());
    }

    // Same one-location rule as linkPictureLocation: a link is added only when the map has none
    // yet.
    private void linkMapLocation(Integer mapId, Integer locationId) throws SQLException {
        PreparedStatement prep = null;
        Date current = new Date();
        if (locationId != null && mapId != null) {
            ResultSet rsIn = null;
            try {
                PreparedStatement prepIn = prepare("SELECT count(location_id) count from location_map_intersect where map_id = ?;");
                prepIn.setInt(1, mapId);
                rsIn = prepIn.executeQuery();
                int RowCntIn = 0;
                while (rsIn.next()) {
                    RowCntIn = rsIn.getInt("count");
                }
                if (RowCntIn == 0) {
                    prep = prepare("INSERT INTO location_map_intersect (  location_id, map_id, created)  VALUES(?,?,?);");
                    prep.setInt(1, locationId);
                    prep.setInt(2, mapId);
                    prep.setTimestamp(3, new Timestamp(current.getTime()));
                    prep.addBatch();
                    prep.executeBatch();
                }
            } finally {
                closeQuietly(rsIn, prep);
            }
        }
    }

    private void linkMapLocationByDate(Integer mapId, Date locationCreated) throws SQLException {
        linkMapLocation(mapId, findLocationIdByCreated(locationCreated));
    }

    public synchronized DataCache searchAllInfos(DataCache filter) {
        // Leaves out locations that have no undeleted map or picture link.
        return searchAllInfosFiltered(filter, false);
    }

    /**
     * Returns only active (= not deleted) maps and pictures
     */
    public synchronized DataCache searchAllInfosFiltered(DataCache filter,
            boolean withInactiveLocations) {
        // Runs three queries and fills the given filter: pictures and maps whose label or linked
        // location label matches, both excluding deleted ones and capped at searchLimit; then
        // locations joined with their pictures and maps, matched by location, map or picture
        // label. Each location is loaded once and gets a light MapInfo or PictureInfo per joined
        // row.
        ResultSet rsMap = null;
        PreparedStatement prepMap = null;
        ResultSet rsSet = null;
        PreparedStatement prepSet = null;

        String location = "";
        String description = "";
        String pictureLabel = "";
        String mapLabel = "";
        String locationLabel = "";
        String infoLabel = "";
        String strWhere = "";

        // For each word a "like '%word%'" test is added per list, joined by " or ". labelJoin is
        // tested on locationLabel for all three label lists, which grow in step.
        for (String set : filter.getWords()) {
            String escaped = String.valueOf(set).replace("'", "''");
            strWhere = strWhere + set;
            String infoJoin = (infoLabel == "") ? "" : " or ";
            String locationJoin = (location == "") ? "" : " or ";
            String descJoin = (description == "") ? "" : " or ";
            infoLabel = infoLabel + infoJoin + "upper(label) like upper('%" + escaped + "%')";
            description = description + descJoin + "upper(description) like upper('%" + escaped + "%')";
            location = location + locationJoin + "upper(location) like upper('%" + escaped + "%')";
            String labelJoin = (locationLabel == "") ? "" : " or ";
            locationLabel = locationLabel + labelJoin + "upper(label) like upper('%" + escaped + "%')";
            mapLabel = mapLabel + labelJoin + "upper(mlabel) like upper('%" + escaped + "%')";
            pictureLabel = pictureLabel + labelJoin + "upper(plabel) like upper('%" + escaped + "%')";
        }
        // A wildcard or empty search turns every list into " 1=1 ", so the three queries return
        // everything within the limits.
        if (strWhere.equals("*") || strWhere.equals("?")
                || strWhere.equals("%") || strWhere.equals("")) {
            location = " 1=1 ";
            pictureLabel = " 1=1 ";
            mapLabel = " 1=1 ";
            locationLabel = " 1=1 ";
            infoLabel = " 1=1 ";
        }

        if (filter != null) {
            PreparedStatement prepPic = null;
            ResultSet rsPic = null;
            try {
                // Picture search
                prepPic = this.prepare("SELECT * from (SELECT p.id, p.label labelA, p.description descA, "
                        + "p.label label , (select l.label from location l, location_picture_intersect i where l.id = i.location_id and i.picture_id = p.id) location, deleted from picture_info p )"
                        + " where (" + infoLabel + " or " + location + " ) and deleted is null order by label");
                rsPic = prepPic.executeQuery();
                for (int picCount = 0; rsPic.next() && picCount < searchLimit; picCount++) {
                    int picId = rsPic.getInt("id");
                    PictureInfo picture = new PictureInfo(Integer.valueOf(picId), rsPic.getString("labelA"),
                            rsPic.getString("descA"), null, null, null, null, null);
                    filter.putPictureInfo(Integer.valueOf(picId), picture);
                }

                // Map search
                prepMap = this.prepare("SELECT * from (SELECT p.id, p.label labelA, p.description descA, "
                        + "p.label label , (select l.label from location l, location_map_intersect i where l.id = i.location_id and i.map_id = p.id) location, deleted from map_info p )"
                        + " where (" + infoLabel + " or " + location + " ) and deleted is null order by label");
                rsMap = prepMap.executeQuery();
                int mapCount;
                for (mapCount = 0; rsMap.next() && mapCount < searchLimit; mapCount++) {
                    int mapId = rsMap.getInt("id");
                    MapInfo map = new MapInfo(Integer.valueOf(mapId), rsMap.getString("labelA"),
                            rsMap.getString("descA"), null, null, null, null, null);
                    filter.putMapInfo(Integer.valueOf(mapId), map);
                }

                // Location rows marked deleted are excluded. Unless withInactiveLocations is set,
                // a location must also have at least one undeleted map or picture link.
                String selectMap = "SELECT * from (SELECT l.deleted lDeleted, l.id, l.label, l.description, (l.label ||' ('|| l.description ||')') labelDesc , "
                        + "m.id mid, m.label mlabel, m.description mdesc, "
                        + "p.id pid, p.label plabel, p.description pdesc "
                        + " from  location l left outer join location_picture_intersect as pl on pl.location_id = l.id "
                        + "  left outer join location_map_intersect as ml on ml.location_id = l.id "
                        + "  left outer join picture_info as p on pl.picture_id = p.id "
                        + "  left outer join map_info as m on ml.map_id = m.id  )"
                        + " a where (" + locationLabel + " or " + mapLabel + " or " + pictureLabel + ")"
                        + " and (lDeleted IS NULL) and "
                        + ((!withInactiveLocations)
                        ? "((select count(location_id) from location_map_intersect where location_id = id and deleted is null) > 0 "
                                + "or (select count(location_id) from location_picture_intersect where location_id = id and deleted is null) > 0)"
                        : "(1=1)")
                        + " order by id, mid, pid";

                prepSet = this.prepare(selectMap);
                rsSet = prepSet.executeQuery();
                Map<Integer, Location> locations = new HashMap<>();
                while (rsSet.next() && mapCount < searchLimit) {
                    int locationId = rsSet.getInt("id");
                    Location loc = locations.get(locationId);
                    if (loc == null) {
                        loc = this.getLocationWith(locationId, false);
                        locations.put(loc.getId(), loc);
                    }
                    // mid and pid are tested as strings so that NULL from the outer joins skips
                    // the row; getInt would turn NULL into 0.
                    if (rsSet.getString("mid") != null) {
                        int mapId = rsSet.getInt("mid");
                        loc.addMap(new MapInfo(Integer.valueOf(mapId), rsSet.getString("mlabel"),
                                rsSet.getString("mdesc"), null, null, null, null, null));
                    }
                    if (rsSet.getString("pid") != null) {
                        int picId = rsSet.getInt("pid");
                        loc.addPicture(new PictureInfo(Integer.valueOf(picId), rsSet.getString("plabel"),
                                rsSet.getString("pdesc"), null, null, null, null, null));
                    }
                }
                for (Location location2 : locations.values()) {
                    filter.putLocation(location2.getId(), location2);
                }
            } catch (SQLException e) {
                log.error("SQL stmt failed", e);
            } finally {
                closeQuietly(rsPic, prepPic);
                closeQuietly(rsMap, prepMap);
                closeQuietly(rsSet, prepSet);
            }
        }

        return filter;
    }

    public synchronized DataCache searchAllLocationTypes(DataCache filter, boolean withOther) {
        return searchLocationsByType(filter, withOther, false, false);
    }

    // Searches location ids among the type ids in idList: searchWalls narrows the list to 0,
    // searchHouses to 1, and searchHouses wins when both are set. In a real search the inner query
    // keeps labels matching any word and the outer one requires every word. With withOther the
    // label is shown with its description in parentheses and descriptions also match. At most 20
    // locations are put into the filter.
    public synchronized DataCache searchLocationsByType(DataCache filter,
            boolean withOther, boolean searchWalls, boolean searchHouses) {
        ResultSet rs = null;
        PreparedStatement prep = null;
        String strWhere = " 1=1 ";
        String specialDesc = "";
        String specialDesc2 = "";
        String description = "";
        String words = "";
        String idList = "0,1,2,3,4";
        if (searchWalls)
            idList = "0";
        if (searchHouses)
            idList = "1";

        // Example: words "a" and "b" give the inner test "label like %a% or label like %b%" and
        // the outer test "label like %a% and label like %b%".
        for (String set : filter.getWords()) {
            String escaped = String.valueOf(set).replace("'", "''");
            words = words + set;
            String descJoin = (description == "") ? "" : " or ";
            specialDesc = specialDesc + ((specialDesc == "") ? "" : " or ")
                    + "upper(label) like upper('%" + escaped + "%')";
            description = description + descJoin + "upper(description) like upper('%" + escaped + "%')";
            specialDesc2 = specialDesc2 + ((specialDesc2 == "") ? "" : " and ")
                    + "upper(label) like upper('%" + escaped + "%')";
        }
        // No words count as "*", so the search then lists all locations of the chosen types.
        if (words.equals("")) {
            words = "*";
        }
        if (!words.equals("*") && !words.equals("?")
                && !words.equals("%")) {
            strWhere = specialDesc2;
        } else {
            description = " 1=1 ";
            specialDesc = " 1=1 ";
        }

        if (filter != null && !words.equals("")) {
            try {
                String strQuery;
                if (withOther)
                    strQuery = "SELECT * from (SELECT id, (label ||'     ('|| description ||')') label from location where type_id in ("
                            + idList + ") and (" + specialDesc + " or " + description + ")) where " + strWhere
                            + " order by label";
                else
                    strQuery = "SELECT * from (SELECT id, label from location where type_id in (" + idList + ") and ("
                            + specialDesc + ")) where " + strWhere + " order by label";

                prep = this.prepare(strQuery);
                rs = prep.executeQuery();
                for (int count = 0; rs.next() && count < 20; count++) {
                    int id = rs.getInt("id");
                    Location location_obj = getLocation(id);
                    filter.putLocation(Integer.valueOf(id), location_obj);
                }
            } catch (SQLException e) {
                log.error("SQL stmt failed", e);
            } finally {
                closeQuietly(rs, prep);
            }
        }

        return filter;
    }

    // Puts id and label of the location types with id up to 2 into the filter's texts, at most 20
    // of them.
    public synchronized DataCache loadLocationTypes(DataCache filter) {
        ResultSet rs = null;

        if (filter != null) {
            PreparedStatement prep = null;
            try {
                prep = this.prepare("SELECT id, label from location_type where id <= 2 order by id");
                rs = prep.executeQuery();
                for (int count = 0; rs.next() && count < 20; count++) {
                    filter.putText(Integer.valueOf(rs.getInt("id")), rs.getString("label"));
                }
            } catch (SQLException e) {
                log.error("SQL stmt failed", e);
            } finally {
                closeQuietly(rs, prep);
            }
        }

        return filter;
    }

    // Same check as mapExists: a null id or failed query gives false.
    protected synchronized boolean mapExistsQuietly(Integer mapId) {
        ResultSet rs = null;
        PreparedStatement query = null;
        boolean result = false;
        Integer rowCount = 0;
        if (mapId != null) {
            try {
                query = this
                        .prepare("SELECT count(id) idcount from map_info where id = '"
                                + mapId
                                + "'");
                rs = query.executeQuery();
                while (rs.next()) {
                    rowCount = rs.getInt("idcount");
                }
            } catch (SQLException e) {
                log.error("SQL stmt failed", e);
            } finally {
                closeQuietly(rs, query);
            }
        }
        return (rowCount > 0) ? true : result;
    }

    // Each map is loaded fully, with all versions and MD5 sums; deleted maps are skipped unless
    // withDeleted is true.
    public synchronized ArrayList<MapInfo> getMapsOfLocation(
            Integer locationId, boolean withDeleted) throws SQLException {
        ResultSet rs = null;
        ArrayList<MapInfo> result = new ArrayList<>();
        if (locationId != null) {
            PreparedStatement prep = null;
            try {
                prep = this.prepare("SELECT map_id from location_map_intersect where location_id = ?;");
                prep.setInt(1, locationId);
                rs = prep.executeQuery();
                while (rs.next()) {
                    MapInfo map = this.getMapInfo(Integer.valueOf(rs.getInt("map_id")).intValue());
                    if (!withDeleted && map.isDeleted())
                        continue;
                    result.add(map);
                }
            } finally {
                closeQuietly(rs, prep);
            }
        }
        return result;
    }

    // A real search matches the map label against any word or the description against any word; a
    // wildcard or empty search matches all. Deleted maps are left out, and each hit is loaded
    // fully.
    public synchronized ArrayList<MapInfo> searchMaps(DataCache filter)
            throws SQLException {
        ResultSet rs = null;
        ArrayList<MapInfo> result = new ArrayList<>();
        DataCache searchInfos = (filter == null) ? new DataCache() : filter;

        /*
         * 1=1 entspricht TRUE.
         */
        String strWhere = " 1=1 ";
        String location = "";
        String labelAll = "";
        String description = "";
        String words = "";
        String label = "";

        for (String sText : searchInfos.getWords()) {
            String escaped = String.valueOf(sText).replace("'", "''");
            words = words + sText;
            String locationJoin = (location == "") ? "" : " or ";
            String descJoin = (description == "") ? "" : " or ";
            label = label + ((label == "") ? "" : " or ") + "upper(label) like upper('%" + escaped + "%')";
            description = description + descJoin + "upper(description) like upper('%" + escaped + "%')";
            location = location + locationJoin + "upper(location) like upper('%" + escaped + "%')";
            labelAll = labelAll + ((labelAll == "") ? "" : " and ") + "upper(label) like upper('%" + escaped + "%')";
        }

        if (!words.equals("*") && !words.equals("?")
                && !words.equals("%") && !words.equals("")) {
            strWhere = label;
        } else {
            description = " 1=1 ";
        }

        PreparedStatement prep = null;
        try {
            prep = prepare("SELECT id from map_info where (" + strWhere + " or " + description
                    + " ) and deleted is null");
            rs = prep.executeQuery();
            while (rs.next()) {
                result.add(this.getMapInfo(Integer.valueOf(rs.getInt("id")).intValue()));
            }
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    // Each picture info is loaded fully; deleted ones are skipped unless withDeleted is true.
    public synchronized ArrayList<PictureInfo> getPicturesOfLocation(Integer locationId, boolean withDeleted)
            throws SQLException {
        ResultSet rs = null;
        ArrayList<PictureInfo> result = new ArrayList<>();
        if (locationId != null) {
            PreparedStatement prep = null;
            try {
                prep = this.prepare("SELECT picture_id from location_picture_intersect where location_id = ?;");
                prep.setInt(1, locationId);
                rs = prep.executeQuery();
                while (rs.next()) {
                    PictureInfo picture = this.getPictureInfo(Integer.valueOf(rs.getInt("picture_id")).intValue());
                    if (!withDeleted && picture.isDeleted())
                        continue;
                    result.add(picture);
                }
            } finally {
                closeQuietly(rs, prep);
            }
        }
        return result;
    }

    // Same query shape as searchMaps, run on picture_info.
    public synchronized ArrayList<PictureInfo> searchPictureInfos(
            DataCache filter) throws SQLException {
        ResultSet rs = null;
        ArrayList<PictureInfo> result = new ArrayList<>();
        DataCache searchInfos = (filter == null) ? new DataCache() : filter;

        /*
         * 1=1 entspricht TRUE.
         */
        String strWhere = " 1=1 ";
        String location = "";
        String labelAll = "";
        String description = "";
        String words = "";
        String label = "";

        for (String sText : searchInfos.getWords()) {
            String escaped = String.valueOf(sText).replace("'", "''");
            words = words + sText;
            String locationJoin = (location == "") ? "" : " or ";
            String descJoin = (description == "") ? "" : " or ";
            label = label + ((label == "") ? "" : " or ") + "upper(label) like upper('%" + escaped + "%')";
            description = description + descJoin + "upper(description) like upper('%" + escaped + "%')";
            location = location + locationJoin + "upper(location) like upper('%" + escaped + "%')";
            labelAll = labelAll + ((labelAll == "") ? "" : " and ") + "upper(label) like upper('%" + escaped + "%')";
        }

        if (!words.equals("*") && !words.equals("?")
                && !words.equals("%") && !words.equals("")) {
            strWhere = label;
        } else {
            description = " 1=1 ";
        }

        PreparedStatement prep = null;
        try {
            prep = prepare("SELECT id from picture_info where (" + strWhere + " or " + description
                    + " ) and deleted is null");
            rs = prep.executeQuery();
            while (rs.next()) {
                result.add(this.getPictureInfo(Integer.valueOf(rs.getInt("id")).intValue()));
            }
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    // An in-memory stream does not raise IOException, so the catch only logs; null would be
    // returned in that case.
    public static String md5OfBytes(byte[] input) {
        InputStream is = new ByteArrayInputStream(input);
        String result = null;
        try {
            result = md5Hex(is);
        } catch (IOException e) {
            log.error(
                    "this event should never occur as it is a ByteArrayInputStream instance",
                    e);
        }
        return result;
    }

    // Reads in 4096-byte chunks until read returns 0 or less, closes the stream, and formats the
    // digest as an unsigned number in lower-case hex. Example: a digest whose first byte is 0x0a
    // gives 31 digits starting with "a", and one "0" is put in front to reach 32. A missing MD5
    // provider ends in a RuntimeException.
    public static String md5Hex(InputStream is) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            int readBytes;
            byte[] buffer = new byte[4096];
            readBytes = is.read(buffer);
            while (readBytes > 0) {
                digest.update(buffer, 0, readBytes);
                readBytes = is.read(buffer);
            }
            is.close();
            byte[] raw = digest.digest();
            BigInteger bi = new BigInteger(1, raw);
            String out = bi.toString(16);
            if (out.length() < md5Length) {
                StringBuilder sb = new StringBuilder(zeroMd5Padding);
                sb.replace(md5Length - out.length(), md5Length, out);
                out = sb.toString();
            }
            return out;
        } catch (NoSuchAlgorithmException e) {
            log.fatal("Error computing MD5 sum", e);
            throw new RuntimeException(e);
        }
    }

    // Collects the MD5 sums of every file version of the map and of the picture, each identified
    // by created date; a null info or a null created date skips that part.
    protected synchronized SynchronizationFileList getSynchronizationFiles(PictureInfo pictInf,
            MapInfo mapInf) throws SQLException {
        ResultSet rs = null;
        PreparedStatement prep = null;
        SynchronizationFileList out = new SynchronizationFileList();
        Date pictInfCreated = null;
        Date mapInfCreated = null;
        if (pictInf != null)
            pictInfCreated = pictInf.getCreated();
        if (mapInf != null)
            mapInfCreated = mapInf.getCreated();
        if (mapInfCreated != null) {
            ResultSet rsMap = null;
            try {
                prep = prepare("SELECT f.md5sum from map_files f, map_versions v "
                        + "where v.map_file_id = f.id "
                        + "and v.maps_id = (select id from map_info where created = ?) ;");
                prep.setTimestamp(1, new Timestamp(mapInfCreated.getTime()));
                rsMap = prep.executeQuery();
                while (rsMap.next()) {
                    out.addMap(rsMap.getString("md5sum"));
                }
            } finally {
                closeQuietly(rsMap, prep);
            }
        }

        if (pictInfCreated != null) {
            PreparedStatement prepPic = null;
            try {
                prepPic = prepare("SELECT f.md5sum from picture_files f, picture_version v "
                        + "where v.picture_file_id = f.id "
                        + "and v.pictures_id = (select id from picture_info where created = ?);");
                prepPic.setTimestamp(1, new Timestamp(pictInfCreated.getTime()));
                rs = prepPic.executeQuery();
                while (rs.next()) {
                    out.addPicture(rs.getString("md5sum"));
                }
            } finally {
                closeQuietly(rs, prepPic);
            }
        }
        return out;
    }

    public synchronized boolean trackExists(Date trackTime, UUID identity)
            throws SQLException {
        return loadTrack(trackTime, identity, false) != null;
    }

    public synchronized TrackStore loadAllTracks() throws SQLException {
        return loadTracks(true, null);
    }

    public synchronized TrackStore getTracks(DataCache searchInfos) throws SQLException {
        return loadTracks(true, searchInfos);
    }

    // One row per track: positions are joined with track_info on tracktime and creator, and
    // p.tracktime = p.timestamp keeps only the position recorded at the track's start. Tracks
    // without a location or marked deleted drop out. A real search matches the location label or
    // the creator's UUID text against any word; a wildcard or empty search returns all. Newest
    // tracks come first, and each is reloaded through loadTrack.
    private synchronized TrackStore loadTracks(boolean getPositions, DataCache filter) throws SQLException {
        PreparedStatement prep = null;
        ResultSet rs = null;
        TrackStore result = new TrackStore();
        DataCache searchInfos = (filter == null) ? new DataCache() : filter;

        /*
         * 1=1 entspricht TRUE.
         */
        String strWhere = " 1=1 ";
        String identity = "";
        String description = "";
        String specialDesc = "";
        String words = "";
        String label = "";

        for (String sText : searchInfos.getWords()) {
            String escaped = String.valueOf(sText).replace("'", "''");
            words = words + sText;
            String labelJoin = (label == "") ? "" : " or ";
            String identityJoin = (identity == "") ? "" : " or ";
            String descJoin = (description == "") ? "" : " or ";
            label = label + labelJoin + "upper(label) like upper('%" + escaped + "%')";
            description = description + descJoin + "upper(description) like upper('%" + escaped + "%')";
            identity = identity + identityJoin + "upper(created_from) like upper('%" + escaped + "%')";
            specialDesc = specialDesc + ((specialDesc == "") ? "" : " and ")
                    + "upper(label) like upper('%" + escaped + "%')";
        }

        if (!words.equals("*") && !words.equals("?")
                && !words.equals("%") && !words.equals("")) {
            strWhere = label;
        } else {
            identity = " 1=1 ";
        }

        try {
            prep = prepare("SELECT * from (" +
                    "SELECT p.tracktime, p.created_from, l.label from positions p, track_info t, location l "
                    +
                    "where (t.location_id = l.id and t.tracktime = p.tracktime and t.created_from = p.created_from and p.tracktime = p.timestamp and t.deleted is null)) "
                    +
                    "where (" + identity + "  or " + strWhere + ") " +
                    "order by tracktime desc;");
            rs = prep.executeQuery();
            while (rs.next()) {
                Date trackTime = toDate(rs.getTimestamp("tracktime"));
                UUID identityUuid = UUID.fromString(rs.getString("created_from"));
                result.addTrack(loadTrack(trackTime, identityUuid, getPositions));
            }
        } finally {
            closeQuietly(rs, prep);
        }
        return result;
    }

    public synchronized TrackStore loadAllTrackSummaries() throws SQLException {
        return loadTracks(false, null);
    }

    public synchronized Track getTrackWithPositions(Date trackTime,
            UUID createdFrom) throws SQLException {
        return loadTrack(trackTime, createdFrom, true);
    }

    protected synchronized Track getTrack(Date trackTime, UUID createdFrom)
            throws SQLException {
        return loadTrack(trackTime, createdFrom, false);
    }

    // A Track object is built whenever both keys are non-null, even when no position row exists.
    // Positions are added only when getPositions is true, but rows are counted either way, and the
    // location is looked up only when at least one row exists. The timestamp goes into the SQL
    // text as the Timestamp's text form.
    private synchronized Track loadTrack(Date trackTime, UUID createdFrom, boolean getPositions)
            throws SQLException {
        Track result = null;
        if ((trackTime != null) && (createdFrom != null)) {
            PreparedStatement prep = null;
            ResultSet rs = null;

            try {
                result = new Track(trackTime, createdFrom);
                prep = prepare("SELECT timestamp, longitude, latitude, altitude from positions "
                        + "where tracktime = '" + new Timestamp(trackTime.getTime()) + "' and created_from = '"
                        + createdFrom + "';");
                rs = prep.executeQuery();
                int count = 0;
                while (rs.next()) {
                    Date timeStamp = toDate(rs.getTimestamp("timestamp"));
                    if (getPositions) {
                        Position c = new Position(timeStamp, trackTime, createdFrom,
                                Double.valueOf(rs.getDouble("longitude")),
                                Double.valueOf(rs.getDouble("latitude")),
                                Double.valueOf(rs.getDouble("altitude")));
                        result.addPosition(c);
                    }
                    count++;
                }
                if (count > 0) {
                    Location location = loadTrackLocation(trackTime, createdFrom);
                    if (location != null)
                        result.setLocation(location);
                }
            } finally {
                closeQuietly(rs, prep);
            }
        }
        return result;
    }

    // Reads the location of the track's track_info row; with several rows the last one read wins.
    private synchronized Location loadTrackLocation(Date trackTime, UUID createdFrom)
            throws SQLException {
        Location result = null;
        if ((trackTime != null) && (createdFrom != null)) {
            PreparedStatement prep = null;
            ResultSet rs = null;
            try {
                prep = prepare("SELECT location_id from track_info where "
                        + "tracktime = '" + new Timestamp(trackTime.getTime()) + "' and created_from = '"
                        + createdFrom + "';");
                rs = prep.executeQuery();
                while (rs.next()) {
                    Integer locationId = rs.getInt("location_id");
                    if (locationId != null) {
                        result = this.getLocation(locationId.intValue());
                    }
                }
            } finally {
                closeQuietly(rs, prep);
            }
        }
        return result;
    }

    // Timestamp and creator together identify a position; null for either argument returns null
    // without a query.
    private Position loadPosition(Date timestamp, UUID createdFrom) throws SQLException {
        Position result = null;
        if ((timestamp != null) && (createdFrom != null)) {
            PreparedStatement prep = null;
            ResultSet rs = null;

            try {
                prep = prepare("SELECT tracktime, longitude, latitude, altitude from positions "
                        + "where timestamp = '" + new Timestamp(timestamp.getTime()) + "' and created_from = '"
                        + createdFrom + "';");
                rs = prep.executeQuery();
                while (rs.next()) {
                    result = new Position(timestamp, toDate(rs.getTimestamp("trackTime")), createdFrom,
                            rs.getDouble("longitude"),
                            rs.getDouble("latitude"),
                            rs.getDouble("altitude"));
                }
            } finally {
                closeQuietly(rs, prep);
            }
        }
        return result;
    }

    // The location is found by its created date and inserted when missing, keeping its own date
    // and creator. Without a location the location_id column is left out of the INSERT.
    protected synchronized void insertTrackInfo(Date timestamp, UUID createdFrom, Location location)
            throws SQLException {
        PreparedStatement prep = null;
        String query;
        Integer locationId;
        if (location != null) {
            locationId = this.findLocationIdByCreated(location.getCreated());
            if (locationId == null) {
                locationId = this.insertLocation(location);
            }
            query = "INSERT INTO track_info (tracktime, created_from, location_id) VALUES " +
                    "(?, '" + createdFrom + "', ?)";
        } else {
            query = "INSERT INTO track_info (tracktime, created_from) VALUES " +
                    "(?, '" + createdFrom + "')";
            locationId = null;
        }
        try {
            prep = prepare(query);
            prep.setTimestamp(1, new Timestamp(timestamp.getTime()));
            if (location != null)
                prep.setInt(2, locationId);
            prep.executeUpdate();
        } finally {
            closeQuietly(null, prep);
        }
    }

    // The track_info row is inserted just before the first position, so a track without positions
    // writes nothing. Any position not SAVED, including an IGNORED duplicate, ends in a
    // RuntimeException and leaves earlier inserts uncommitted for the caller.
    protected synchronized void saveTrack(Track track) throws SQLException {
        int counter = 0;
        for (Position position : track.getPositions()) {
            if (counter == 0)
                insertTrackInfo(track.getTrackTimestamp(), track.getCreatedFrom(), track.getLocation());
            if (savePosition(position) != PositionStatus.SAVED)
                throw new RuntimeException("could not save position: " + position);
            counter++;
        }
    }

    // A failed existence check is treated as absent, so an insert is still tried.
    public synchronized CadmsDB.PositionStatus savePosition(Position position) {
        CadmsDB.PositionStatus result;
        Position oldPosition;
        try {
            oldPosition = loadPosition(position.getTimestamp(), position.getCreatedFrom());
        } catch (SQLException e) {
            log.error("could not check if position exists in database", e);
            oldPosition = null;
        }
        if (oldPosition == null) {
            result = (insertPosition(position)) ? CadmsDB.PositionStatus.SAVED
                    : CadmsDB.PositionStatus.FAILED;
        } else {
            result = CadmsDB.PositionStatus.IGNORED;
            String primaryKey = position.getTimestamp() + " " + position.getCreatedFrom();
            log.warn("position with same primary key exists in database " + primaryKey);
        }
        return result;
    }

    // Returns false when the insert throws; the error is logged.
    private boolean insertPosition(Position position) {
        boolean success = true;
        String query;
        PreparedStatement prep = null;
        UUID createdFrom = position.getCreatedFrom();
        try {
            query = "INSERT INTO positions (timestamp, tracktime, created_from, longitude, latitude, altitude) VALUES "
                    +
                    "(?, ?, '" + createdFrom
                    + "', ?, ?, ?)";
            prep = prepare(query);
            prep.setTimestamp(1, new Timestamp(position.getTimestamp().getTime()));
            prep.setTimestamp(2, new Timestamp(position.getTrackTime().getTime()));
            prep.setDouble(3, position.getLongitude());
            prep.setDouble(4, position.getLatitude());
            prep.setDouble(5, position.getAltitude());
            prep.executeUpdate();
        } catch (SQLException e) {
            log.error("could not insert position into database " + position, e);
            success = false;
        } finally {
            closeQuietly(null, prep);
        }
        return success;
    }

    // SAVED means inserted, IGNORED that a position with the same timestamp and creator was
    // already stored, FAILED that the insert threw.
    public enum PositionStatus {
        FAILED, SAVED, IGNORED
    }

    // Reverses the argument order for JdbcUtil; callers pass null for the result set when there is
    // none.
    public void closeQuietly(ResultSet resultSet, Statement statement) {
        JdbcUtil.closeQuietly(statement, resultSet);
    }

    // Files are shared between versions through MD5 deduplication, so a file row is removed only
    // once no map_versions row references it; callers run this after deleting the versions.
    private void deleteMapFileIfUnused(int mapFileId) throws SQLException {
        PreparedStatement prep = null;
        PreparedStatement prepIn = null;
        ResultSet rsIn = null;
        try {
            prepIn = prepare("SELECT count(id) count from MAP_VERSIONS where map_file_id = ?;");
            prepIn.setInt(1, mapFileId);
            rsIn = prepIn.executeQuery();
            int RowCntIn = 0;
            while (rsIn.next()) {
                RowCntIn = rsIn.getInt("count");
            }

            if (RowCntIn == 0) {
                prep = prepare("DELETE from MAP_FILES where id = ?;");
                prep.setInt(1, mapFileId);
                prep.addBatch();
                prep.executeBatch();
            }
        } finally {
            closeQuietly(rsIn, prepIn);
            closeQuietly(null, prep);
        }
    }

    // Same reference check as deleteMapFileIfUnused, against picture_version.
    private void deletePictureFileIfUnused(int pictureFileId) throws SQLException {
        PreparedStatement prep = null;
        PreparedStatement prepIn = null;
        ResultSet rsIn = null;
        try {
            prepIn = prepare("SELECT count(id) count from PICTURE_VERSION where picture_file_id = ?;");
            prepIn.setInt(1, pictureFileId);
            rsIn = prepIn.executeQuery();
            int RowCntIn = 0;
            while (rsIn.next()) {
                RowCntIn = rsIn.getInt("count");
            }

            if (RowCntIn == 0) {
                prep = prepare("DELETE from PICTURE_FILES where id = ?;");
                prep.setInt(1, pictureFileId);
                prep.addBatch();
                prep.executeBatch();
            }
        } finally {
            closeQuietly(rsIn, prepIn);
            closeQuietly(null, prep);
        }
    }

    // Finds the local copy by created date, so a record from another database deletes its local
    // counterpart.
    public synchronized void deletePictureInfo(PictureInfo pictureInfo) throws SQLException {
        PictureInfo oldInfo = loadPictureInfoByCreated(pictureInfo.getCreated());
        if (oldInfo.getPicturesId() != null)
            this.deletePictureInfoById(oldInfo.getPicturesId().intValue());
    }

    // Order: mark location links deleted, remove geo links and versions, remove files no version
    // uses any more, mark the info row deleted, commit. getPictureInfoLight loads only the highest
    // version, so only that version's file is checked.
    public synchronized void deletePictureInfoById(int pictId) throws SQLException {
        PictureInfo oldInfo = this.getPictureInfoLight(pictId);
        if (oldInfo != null) {
            this.removePictureLocationLinks(oldInfo, true);
            deletePictureVersions(oldInfo);
            for (Picture version : oldInfo.getPictureVersions()) {
                deletePictureFileIfUnused(version.getPictureFileId().intValue());
            }
            removePictureInfoRow(oldInfo, true);
            commit();
        }
    }


    /**
     * Deletes the map represented by the given MapInfo instance from the database
     *
     * @param mapInfo MapInfo instance of the map that should get deleted from the database
     * @throws SQLException if an error occurred during the execution of the statements
     */
    public synchronized void deleteMap(MapInfo mapInfo) throws SQLException {
        MapInfo oldInfo = loadMapInfoByCreated(mapInfo.getCreated());
        if (oldInfo.getMapId() != null)
            this.deleteMapById(oldInfo.getMapId().intValue());
    }

    /**
     * Marks the map and its location links as deleted, removes its versions and
     * unused map files. Maps already marked as deleted are skipped.
     *
     * @param mapInfoId id of the MapInfo object that should get deleted and marked as deleted from the database
     * @throws SQLException if an error occurred during the execution of the statements
     */
    public synchronized void deleteMapById(int mapInfoId) throws SQLException {
        // Same order as deletePictureInfoById, but a map already marked deleted is skipped; again
        // only the highest version's file is checked.
        final MapInfo oldInfo = this.getMapInfoLight(mapInfoId);
        if (oldInfo != null && !oldInfo.isDeleted()) {
            this.removeMapLocationLinks(oldInfo, true);
            this.deleteMapVersions(oldInfo);
            for (DbMap version : oldInfo.getMapVersions()) {
                this.deleteMapFileIfUnused(version.getMapFileId().intValue());
            }
            removeMapInfoRow(oldInfo, true);

            this.commit();
        }
    }

    /**
     * Deletes the maps and pictures of the location and marks the location as
     * deleted.
     *
     * @param locationId id of the location that should get removed from database
     * @throws SQLException if an error occurred during the execution of the statements
     */
    public synchronized void deleteLocation(int locationId) throws SQLException {
        // Deleted maps are listed too, but deleteMapById skips them, while pictures are handled
        // again. updateLocation with true then stamps deleted and modified. Each map and picture
        // commits on its own, so a failure midway leaves the earlier deletions committed.
        for (MapInfo mapInfo : this.getMapsOfLocation(Integer.valueOf(locationId), true)) {
            this.deleteMapById(mapInfo.getMapId().intValue());
        }
        for (PictureInfo pictureInfo : this.getPicturesOfLocation(Integer.valueOf(locationId), true)) {
            this.deletePictureInfoById(pictureInfo.getPicturesId().intValue());
        }
        updateLocation(this.getLocation(locationId), true);
        commit();
    }

    // The location comes from locationHolder; without a location id nothing is saved and false is
    // returned.
    public synchronized boolean saveTrackData(PositionTrack source,
            boolean createMissingLocation) {
        boolean success = false;
        Integer locationId = this.locationHolder.getLocationId();
        if (locationId != null) {
            Location location = getLocation(locationId.intValue());
            Track track = new Track(this, null, null, source.getDeviceId());
            track.setLocation(location);
            track.enableDb();
            success = track.saveAll(source, createMissingLocation);
        } else {
            log.error("track cannot be saved, DB state does not contain a location ID.");
        }
        return success;
    }

    public synchronized boolean deleteTrack(Track track) {
        return removeTrack(track.getTrackTimestamp(), track.getCreatedFrom());
    }

    // Positions are deleted and the track marked deleted, then committed; an SQLException rolls
    // back and returns false.
    public synchronized boolean removeTrack(Date trackTime, UUID createdFrom) {
        boolean result = false;
        try {
            deleteTrackPositions(trackTime, createdFrom);
            commit();
            result = true;
        } catch (SQLException e) {
            rollback();
            e.printStackTrace();
        }
        return result;
    }

    // Positions are deleted only when an undeleted track_info row exists. The deleted mark in
    // finally runs in every case, including after an exception in the check.
    private void deleteTrackPositions(Date trackTime, UUID createdFrom) throws SQLException {
        if ((trackTime != null) && (createdFrom != null)) {
            PreparedStatement prep = null;
            PreparedStatement prepIn = null;
            ResultSet rsIn = null;
            try {
                prepIn = prepare("SELECT count(tracktime) count from track_info "
                        + "where tracktime = ? and created_from = '" + createdFrom + "' and deleted is null;");
                prepIn.setTimestamp(1, new Timestamp(trackTime.getTime()));
                rsIn = prepIn.executeQuery();
                int RowCntIn = 0;
                while (rsIn.next()) {
                    RowCntIn = rsIn.getInt("count");
                }

                if (RowCntIn > 0) {
                    prep = prepare("DELETE from positions "
                            + "where tracktime = ? and created_from = '" + createdFrom + "';");
                    prep.setTimestamp(1, new Timestamp(trackTime.getTime()));
                    prep.addBatch();
                    prep.executeBatch();
                }
            } finally {
                closeQuietly(rsIn, prepIn);
                closeQuietly(null, prep);
                markTrackDeleted(trackTime, createdFrom, true);
            }
        }
    }

    // deleted true stamps the current time; false writes NULL and so clears the mark.
    private void markTrackDeleted(Date trackTime, UUID createdFrom, boolean deleted) throws SQLException {
        Date modifiedDate = new Date();
        if ((trackTime != null) && (createdFrom != null)) {
            PreparedStatement prep = null;
            try {
                prep = prepare("UPDATE track_info SET  deleted = ? "
                        + "where tracktime = ? and created_from = '" + createdFrom + "';");
                if (deleted)
                    prep.setTimestamp(1, new Timestamp(modifiedDate.getTime()));
                else
                    prep.setTimestamp(1, null);
                prep.setTimestamp(2, new Timestamp(trackTime.getTime()));
                prep.executeUpdate();
            } finally {
                closeQuietly(null, prep);
            }
        }
    }

    public synchronized List<POI> getPois(PoiCategory poiCategory) {
        return POI.findByCategory(poiCategory);
    }

    // Builds per-value match lists, runs one ranked query over undeleted POIs and stores the
    // results in the filter as sub-filters; the return value is true whenever no exception is
    // thrown.
    public synchronized boolean searchPois(QueryFilter filter) throws SQLException {
        ArrayList<PoiResult> result = new ArrayList<>();
        PreparedStatement prep = null;
        ResultSet rsIn = null;
        String valuesRegexp = " 1=1 ";
        String seperator = sqlJoiner(filter.getJoiner());
        String label = "";
        String description = "";
        String additionalInfo = "";
        String additionalInfoPrefix = "";
        String labelPrefix = "";
        String values = "";
        // Example: value "ab" with joiner "and" gives label "upper(q.label) like upper('%ab%')"
        // and labelPrefix "upper(q.label) like upper('ab%')". Prefix lists are joined with " or ",
        // the full-match lists with the filter's joiner.
        for (String value : filter.getValues()) {
            String escaped = String.valueOf(value).replace("'", "''");
            values = values + value;
            String labelJoin = (label == "") ? "" : seperator;
            String prefixJoin = (label == "") ? "" : " or ";
            String descJoin = (description == "") ? "" : seperator;
            labelPrefix = labelPrefix + prefixJoin + "upper(q.label) like upper('" + escaped + "%')";
            additionalInfoPrefix = additionalInfoPrefix + prefixJoin + "upper(pois.label) like upper('" + escaped
                    + "%')";
            label = label + labelJoin + "upper(q.label) like upper('%" + escaped + "%')";
            additionalInfo = additionalInfo + labelJoin + "upper(pois.label) like upper('%" + escaped + "%')";
            description = description + descJoin + "upper(q.description) like upper('%" + escaped + "%')";
        }

        // The wildcard case only widens description. Label terms stay, and empty ones become TRUE.
        if (!values.equals("*") && !values.equals("?")
                && !values.equals("%") && !values.equals("")) {
            valuesRegexp = label;
        } else {
            description = " 1=1 ";
            if (additionalInfo.equals(""))
                additionalInfo = " 1=1 ";
            if (labelPrefix.equals(""))
                labelPrefix = " 1=1 ";
        }
        try {
            // interest is the sum of five counts: POI label matches, category label matches, label
            // matches of additional infos with function_id 1, and category and additional-info
            // labels that start with a search value. searchterm joins the matched texts with "; ".
            // The candidate set is the union of POIs matched by their own label, a category label,
            // a category description or a function-1 additional info label. Results are ordered by
            // interest, highest first, then by label.
            prep = this.prepare("SELECT pois.id  id, (SELECT count(a.label) from poi a where a.id = pois.id and ("
                    + additionalInfo
                    + ")) + (SELECT count(q.label) from poi a, poi_category q, screen_element pc  where a.id = pois.id and a.id = pc.poi_id and pc.ooi_category_id = q.id and ("
                    + valuesRegexp
                    + "))+ (SELECT count(q.label) from poi p, poi_additional_info_intersect i, additional_info q where p.id = pois.id and p.deleted is NULL and p.id = i.poi_id and q.id = i.additional_info_id and q.function_id = 1 and ("
                    + valuesRegexp
                    + ")) + (SELECT count(q.label) from poi a, poi_category q, screen_element pc  where a.id = pois.id and a.id = pc.poi_id and pc.ooi_category_id = q.id and ("
                    + labelPrefix
                    + "))+ (SELECT count(q.label) from poi p, poi_additional_info_intersect i, additional_info q where q.function_id = 1 and p.id = pois.id and p.deleted is NULL and p.id = i.poi_id and q.id = i.additional_info_id and q.function_id = 1 and ("
                    + labelPrefix + "))  interest,  CONCAT ((SELECT a.label from poi a where a.id = pois.id and ("
                    + additionalInfo
                    + ")) , '; ' , (SELECT q.label from poi a, poi_category q, screen_element pc  where a.id = pois.id and a.id = pc.poi_id and pc.ooi_category_id = q.id and ("
                    + valuesRegexp
                    + ")) , '; ' , (SELECT q.description from poi a, poi_category q, screen_element pc  where a.id = pois.id and a.id = pc.poi_id and pc.ooi_category_id = q.id and ("
                    + description
                    + ")) , '; ' , (SELECT GROUP_CONCAT(DISTINCT q.label ORDER BY i.poi_id SEPARATOR '; ') from poi p, poi_additional_info_intersect i, additional_info q where q.function_id = 1 and p.id = pois.id and p.deleted is NULL and p.id = i.poi_id and q.id = i.additional_info_id and ("
                    + valuesRegexp
                    + ") GROUP BY i.poi_id )) searchterm from (SELECT DISTINCT id, label, description from ( SELECT q.id id, q.label label, q.description description from poi q where q.deleted is NULL and ("
                    + valuesRegexp
                    + ")  union  SELECT p.id id, p.label label, p.description description from poi p, poi_category q, screen_element pc where p.deleted is NULL and p.id = pc.poi_id and pc.ooi_category_id = q.id and ("
                    + valuesRegexp
                    + ")  union  SELECT p.id id, p.label label, p.description description from poi p, poi_category q, screen_element pc where p.deleted is NULL and p.id = pc.poi_id and pc.ooi_category_id = q.id and ("
                    + description
                    + ")  union  SELECT i.poi_id id, p.label label, p.description description from poi p, poi_additional_info_intersect i, additional_info q where q.function_id = 1 and p.deleted is NULL and p.id = i.poi_id and q.id = i.additional_info_id and ("
                    + valuesRegexp + ")  )  order by label, description) pois order by interest desc, label");
            rsIn = prep.executeQuery();
            while (rsIn.next()) {
                int currentId = rsIn.getInt("id");
                int interest = rsIn.getInt("interest");
                String searchTerm = rsIn.getString("searchterm");
                // POIs that POI.findById cannot load are left out of the result.
                POI currentPoi = POI.findById(currentId);
                PoiResult current = new PoiResult(currentPoi, interest, searchTerm);
                if (currentPoi != null)
                    result.add(current);
            }
        } finally {
            closeQuietly(rsIn, prep);
        }
        filter.setSubFilters(result);
        return true;
    }

    /**
     * Maps a joiner to the corresponding SQL boolean operator.
     */
    private static String sqlJoiner(String joiner) {
        // Example: " AND " trims and compares to give " and "; null gives " or "; any other word
        // throws IllegalArgumentException.
        String operator = (joiner == null) ? "or" : joiner.trim();
        if (operator.equalsIgnoreCase("and"))
            return " and ";
        if (operator.equalsIgnoreCase("or"))
            return " or ";
        throw new IllegalArgumentException("unsupported joiner: " + joiner);
    }

    // Counts how often each label appears among additional infos of the given functions, most
    // frequent first. The assertion only runs with -ea. An SQL failure is wrapped in
    // SqlLoadingException, and closing goes through getInstance(), so the shared instance must be
    // set.
    public synchronized List<SortableLabel> countAdditionalInfoLabels(
            AddInfoFunction... functions) {
        ResultSet resultSet = null;
        assert (functions != null && functions.length > 0);
        List<SortableLabel> result = new ArrayList<>();
        PreparedStatement statement = null;
        try {
            String query = "SELECT label, count(*) count"
                    + " FROM additional_info"
                    + " WHERE function_id " + DatabaseObject.toInClause(functions)
                    + " GROUP BY label"
                    + " ORDER BY count DESC";
            statement = prepare(query);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                String label = resultSet.getString("label");
                int hits = resultSet.getInt("count");
                result.add(new SortableLabel(label, hits));
            }
        } catch (SQLException e) {
            log.error("could not count frequcence of additional_info labels with functions: " + functions, e);
            throw new SqlLoadingException(e);
        } finally {
            getInstance().closeQuietly(resultSet, statement);
        }
        return result;
    }

    public List<MimeType> getMimeTypes() {
        return MimeType.findAll();
    }

    public List<FileFunction> getFileFunctions() {
        return FileFunction.findAll();
    }

    public List<AddInfoFunction> getAddInfoFunctions() {
        return AddInfoFunction.loadAll();
    }

    public List<PoiActionType> getPoiActionTypes() {
        return PoiActionType.findAll();
    }

    // Delegates to the graph object; no commit is issued here.
    public boolean saveGraph(Graph graph) throws SQLException {
        return graph.save();
    }

    public boolean deleteGraph(Graph graph) throws SQLException {
        return graph.delete();
    }

    public List<Graph> getGraphs() {
        return Graph.findAll();
    }

    public List<PoiStatusType> getPoiStatusTypes() {
        return PoiStatusType.loadAll();
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the compiler requires no
        // declaration, and the unchecked cast is erased at runtime, so the original checked
        // exception is thrown unchanged. The RuntimeException return type lets callers write
        // "throw sneakyThrow(e)" to end a code path; the method never returns normally.
        throw (T) thrown;
    }
}
