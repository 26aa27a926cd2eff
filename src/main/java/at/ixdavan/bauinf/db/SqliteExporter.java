/*
 * Copies every table of an opened H2 database, reached through a CadmsDB, into a new SQLite file.
 * The constructor checks its inputs, loads the SQLite JDBC driver and opens one SQLite connection
 * with auto-commit off. export then builds the schema from a DDL script and makes one copy call
 * per table in a fixed order, closing that connection at the end. Each copy method selects all
 * rows of its table from H2, wraps them in a ResultSetReader and, per row, fills a
 * ParameterizedUpdate bound to the SQLite statement source; most then commit. All writes share the
 * one SQLite connection, so a commit in any method also commits whatever an earlier method left
 * pending, and an instance supports one export because nothing reopens the closed connection.
 */
package at.ixdavan.bauinf.db;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import at.ixdavan.bauinf.db.util.ParameterizedUpdate;
import at.ixdavan.bauinf.db.util.ResultSetReader;
import com.beltavio.db.jdbc.StatementSource;
import org.apache.log4j.Logger;

/**
 * Exports data from the CADMS H2 database in to a SQLite database.
 * 
 */
public class SqliteExporter {

	private static final Logger LOG = Logger.getLogger(SqliteExporter.class);

	/** Class name of SQLite driver. The driver needs to be in the classpath. */
	public static final String SQLITE_DRIVER_CLASS = "org.sqlite.JDBC";

	/** How often to call commit. */
	public static final int BATCH_SIZE = 20;

	/**
	 * The single SQLite connection, opened by the constructor with auto-commit off. Every insert
	 * and update of the export runs on it, so transaction boundaries are exactly the explicit
	 * commit calls, and export closes it in its finally block.
	 */
	final Connection connection;

	/**
	 * Prepares statements on the SQLite connection.
	 */
	@SuppressWarnings("synthetic-access")
	private final StatementSource sqliteConnection = new StatementSource() {
		// Field initializers run before the constructor body, so this anonymous source exists
		// before connection is assigned. prepare reads connection only when it is called, which
		// first happens inside the copy methods, after construction has finished; calling it
		// during construction would find connection unset.
		@Override
		public PreparedStatement prepare(String sql) {
			try {
				return SqliteExporter.this.connection.prepareStatement(sql);
			} catch (SQLException e) {
				// prepare declares no checked exception, so the SQLException is passed through
				// sneakyThrow. It reaches the copy methods, and the caller of export, as the
				// original SQLException rather than wrapped in an unchecked one.
				throw sneakyThrow(e);
			}
		}
	};

	// rethrows the checked exception unchanged, the interface declares none
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the compiler demands no throws
		// clause, and the cast to an erased type does nothing at run time. The RuntimeException
		// return value is never produced; it only lets callers write throw sneakyThrow(e) so the
		// compiler sees that branch end.
		throw (T) thrown;
	}

	/**
	 * Source database, which must already be opened. Besides supplying rows, it prepares every H2
	 * query, reads the DDL script and is used to close H2 result sets and statements through
	 * closeQuietly.
	 */
	private final CadmsDB h2Database;
	/**
	 * Kept only for the success message logged at the end of export; the JDBC URL is built from
	 * the constructor argument directly.
	 */
	private final File outputFile;

	/**
	 * Creates a new exporter.
	 * 
	 * @param h2Database
	 *            database to export data from
	 * @param outputFile
	 *            location of SQLite output file
	 * @throws IOException
	 *             if the SQLite database could not be created
	 */
	public SqliteExporter( final CadmsDB h2Database, final File outputFile )
			throws IOException {
		// An existing regular file at the target path is refused with an unchecked exception, so
		// the exporter never opens a database that already holds data; a path with no file yet is
		// left for the SQLite connection to create.
		if (outputFile.exists() && outputFile.isFile()) {
			throw new IllegalArgumentException(
					"SQLite database already exists: "
							+ outputFile.getAbsolutePath());
		}
		// This is checked before the driver is loaded or any connection is opened, so a closed
		// source database fails here without touching the output path.
		if (!h2Database.isOpened()) {
			throw new IllegalArgumentException(
					"The given H2 database must be connected.");
		}

		try {
			// Loading the driver class lets it register with DriverManager before getConnection
			// runs. If the driver is not on the classpath, construction fails with an unchecked
			// IllegalStateException rather than the declared IOException.
			Class.forName(SQLITE_DRIVER_CLASS);
		} catch (final ClassNotFoundException ex) {
			throw new IllegalStateException("could not load SQLite driver", ex);
		}

		try {
			// The URL is the jdbc:sqlite: prefix followed by the absolute path; for example, a
			// file /tmp/out.db gives jdbc:sqlite:/tmp/out.db.
			this.connection = DriverManager.getConnection("jdbc:sqlite:"
					+ outputFile.getAbsolutePath());
			// With auto-commit off, nothing is durable until a copy method calls commit. Each
			// table can therefore be written as one transaction instead of one per row.
			this.connection.setAutoCommit(false);
		} catch (final Exception ex) {
			LOG.error("could not connect to SQLite database", ex);
			// Any failure while connecting or switching auto-commit is logged and reported as the
			// declared IOException, with the original exception kept as its cause.
			throw new IOException(ex);
		}

		this.h2Database = h2Database;
		this.outputFile = outputFile;
	}

	/**
	 * Exports all data from the H2 database to the SQLite database. The H2
	 * database needs to be connected when calling this. After exporting data,
	 * the SQLite conection will be closed.
	 * 
	 * @throws IOException
	 *             if there is a problem with reading from the H2 database
	 * @throws SQLException
	 *             if there is a problem exporting data
	 */
	public void export() throws IOException, SQLException {
		// The order follows references between tables: lookup, type and function tables come
		// before the rows that name them. For example, location_type comes before location,
		// ident_type before identity, answer_types and answer_group before answer, and each file
		// store before the intersect table that points into it.
		try {
			// The schema has to exist before any insert; createSchema commits each CREATE
			// statement on its own.
			createSchema();
			copyApplications();
			copyApplicationSettings();
			copyAppBinaryFunctions();
			copyAppBinaries();
			copyAppTextFunctions();
			copyAppTexts();
			copyIdentTypes();
			copyIdentities();
			copyLocationTypes();
			copyLocations();
			copyLocationLocationIntersect();
			copyGlobalCoordinates();
			copyImages();
			copyIpsModels();
			copyGraphPoints();
			copyGraphInfos();
			copyGraphEdges();

			// The same three helpers serve the answer, question and question group families.
			// copyLabelTable handles tables of just id and label, copyFileStore handles tables
			// whose rows carry a file blob, and copyLinkTable handles intersect tables that join
			// an owner, a file and a function with an order rank.
			copyLabelTable("answer_types");
			copyLabelTable("answer_file_functions");
			copyFileStore("answer_file");
			copyLabelTable("answer_group");
			copyAnswers();
			copyLinkTable("answer_answer_file_intersect", "answer_id",
					"answer_file_id", "function_id");

			copyLabelTable("question_types");
			copyLabelTable("question_file_functions");
			copyFileStore("question_file");
			copyQuestions();
			copyLinkTable("question_question_file_intersect", "question_id",
					"question_file_id", "function_id");
			// question_answer_intersect is copied only after both questions and answers exist in
			// SQLite.
			copyQuestionAnswerIntersect();
			copyLabelTable("question_group_file_functions");
			copyFileStore("question_group_file");
			// Question group files are copied just before the groups, and the group-to-file link
			// table right after both.
			copyQuestionGroups();
			copyLinkTable("question_group_question_group_file_intersect",
					"question_group_id", "question_group_file_id",
					"function_id");
			copyQuestionGroupQuestionIntersect();
			copyPoiQuestionGroupIntersect();

			copyMimeTypes();
			copyPoiFilestoreFunctions();
			copyAdditionalInfoFunctions();
			copyAdditionalInfos();
			copyFileStore("file_store");
			copyPois();
			copyPoiFilestoreIntersect();
			copyPoiAdditionalInfoIntersect();
			copyPoiCategories();
			copyScreens();
			// element actions are inserted without their links first; the
			// links are set once the referenced rows have been copied
			copyElementActionsWithoutLinks();
			// Screen elements name element actions in short_click_action_id and
			// long_click_action_id. That is why the actions, even without their own links, must
			// already be in SQLite when this runs.
			copyScreenElements();
			copyElementPlacements();
			copyAreaPositions();
			copyPaths();
			copyPathPoints();
			copyElementPlacementPathPointsIntersect();
			// This runs after every table it can point to has been copied above, so the screen,
			// category, POI, path, file and area links it restores refer to rows already written.
			updateElementActionLinks();
			copyLocationPoiIntersect();

			// database_version is written last, after all data tables.
			copyDatabaseVersion();
		} finally {
			// The connection is closed whether or not a step threw. Tables committed before a
			// failure stay in the file; nothing earlier is undone, and the exception propagates to
			// the caller.
			this.connection.close();
		}
		// Reached only when every copy step and the close succeeded.
		LOG.info("successfully exported database to " + this.outputFile);
	}

	/**
	 * Reads the SQLite DDL script through the H2 database helper and runs it one statement at a
	 * time. The text is split at every semicolon and each fragment is trimmed. Fragments beginning
	 * with CREATE, checked case-sensitively, are prepared, executed and committed. An empty
	 * fragment, such as the one after the final semicolon, is skipped silently, and any other text
	 * is only logged as a warning. A CREATE that fails is logged together with its text and
	 * rethrown, which aborts export before any data is copied.
	 */
	private void createSchema() throws IOException, SQLException {
		final String[] stmts = this.h2Database.readScript(
				"ddl_create_database_sqlite.sql").split(";");
		for (final String stmt : stmts) {
			final String trimmedStmt = stmt.trim();
			if (trimmedStmt.startsWith("CREATE")) {
				PreparedStatement ps = null;
				try {
					ps = this.connection.prepareStatement(trimmedStmt);
					ps.executeUpdate();
					// Committing after each CREATE keeps every finished table in the file even if
					// a later statement fails.
					this.connection.commit();
					LOG.debug("successfully executed: " + trimmedStmt);
				} catch (final SQLException ex) {
					LOG.error(ex.getMessage() + " when executing: "
							+ trimmedStmt);
					throw ex;
				} finally {
					// null is passed for the result set because a DDL statement returns none; the
					// statement is handed over on both the success and the failure path.
					this.h2Database.closeQuietly(null, ps);
				}
			} else if (trimmedStmt.length() > 0) {
				LOG.warn("creation statements contain non-CREATE entry: "
						+ trimmedStmt);
			}
		}
	}

	/**
	 * Copies location rows, including both local-origin doubles and the active flag. Unlike the
	 * other copy methods, it has no commit of its own. Its inserts stay in the open SQLite
	 * transaction and become durable with the commit at the end of copyLocationLocationIntersect,
	 * the next commit export reaches after this call.
	 */
	private void copyLocations() throws SQLException {
		final PreparedStatement ps = this.h2Database
				.prepare("SELECT * FROM location");
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				// A new ParameterizedUpdate is built for every row from the same SQL text and the
				// SQLite statement source, here and in every other copy loop.
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection,
						"INSERT INTO location (id, label, type_id, description, created, created_from, modified, modified_from, deleted, active, local_origin_latitude, local_origin_longitude) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("label"));
				pu.setInteger(3, rsr.getInteger("type_id"));
				pu.setString(4, rsr.getString("description"));
				pu.setDate(5, rsr.getDate("created"));
				pu.setString(6, rsr.getString("created_from"));
				pu.setDate(7, rsr.getDate("modified"));
				pu.setString(8, rsr.getString("modified_from"));
				pu.setDate(9, rsr.getDate("deleted"));
				pu.setBoolean(10, rsr.getBoolean("active"));
				pu.setDouble(11, rsr.getDouble("local_origin_latitude"));
				pu.setDouble(12, rsr.getDouble("local_origin_longitude"));
				// A row count other than one is only logged. The loop moves on to the next row, so
				// an export can finish with rows missing; other copy methods check their inserts
				// the same way.
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save location with id="
							+ rsr.getInteger("id"));
				}
			}
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies id, label and description of each location type. export calls it before
	 * copyLocations, whose type_id column holds these ids.
	 */
	private void copyLocationTypes() throws SQLException {
		final String h2Stmt = "SELECT * FROM location_type";
		final String sqliteStmt = "INSERT INTO location_type (id, label, description) VALUES (?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("label"));
				pu.setString(3, rsr.getString("description"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save location_type with id="
							+ rsr.getInteger("id"));
				}
			}
			// A single commit after the loop makes the whole table one SQLite transaction instead
			// of one per row.
			this.connection.commit();
		} finally {
			// The finally block hands the H2 result set and statement to closeQuietly even when a
			// SQLite insert throws; rs is still null if executeQuery itself failed.
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies parent and child location pairs with their created, modified and deleted dates. The
	 * table has no id column, so a failed insert is reported by its child id.
	 */
	private void copyLocationLocationIntersect() throws SQLException {
		// INTERSECTION table
		final String h2Stmt = "SELECT * FROM location_location_intersect";
		final String sqliteStmt = "INSERT INTO location_location_intersect (location_parent_id, location_child_id, created, modified, deleted) VALUES (?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("location_parent_id"));
				pu.setInteger(2, rsr.getInteger("location_child_id"));
				pu.setDate(3, rsr.getDate("created"));
				pu.setDate(4, rsr.getDate("modified"));
				pu.setDate(5, rsr.getDate("deleted"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save location_location_intersect with location_child_id="
							+ rsr.getInteger("location_child_id"));
				}
			}
			// Besides this table, the commit also makes durable the location rows that
			// copyLocations left uncommitted.
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Identity ids are text: the id is read and bound as a string, unlike the integer ids of the
	 * other tables. type_id refers to ident_type, which export copies just before.
	 */
	private void copyIdentities() throws SQLException {
		final String h2Stmt = "SELECT * FROM identity";
		final String sqliteStmt = "INSERT INTO identity (id, type_id, label, description, created, modified, deleted) VALUES (?, ?, ?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setString(1, rsr.getString("id"));
				pu.setInteger(2, rsr.getInteger("type_id"));
				pu.setString(3, rsr.getString("label"));
				pu.setString(4, rsr.getString("description"));
				pu.setDate(5, rsr.getDate("created"));
				pu.setDate(6, rsr.getDate("modified"));
				pu.setDate(7, rsr.getDate("deleted"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save identity with id="
							+ rsr.getString("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies identity types with label, description and created and modified dates, ahead of the
	 * identities that refer to them by type_id.
	 */
	private void copyIdentTypes() throws SQLException {
		final String h2Stmt = "SELECT * FROM ident_type";
		final String sqliteStmt = "INSERT INTO ident_type (id, label, description, created, modified) VALUES (?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("label"));
				pu.setString(3, rsr.getString("description"));
				pu.setDate(4, rsr.getDate("created"));
				pu.setDate(5, rsr.getDate("modified"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save ident_type with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies every database_version row: id, integer version, upgrade date and the upgraded_from
	 * text. export runs this after all other tables.
	 */
	private void copyDatabaseVersion() throws SQLException {
		final String h2Stmt = "SELECT * FROM database_version";
		final String sqliteStmt = "INSERT INTO database_version (id, version, upgraded, upgraded_from) VALUES (?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("version"));
				pu.setDate(3, rsr.getDate("upgraded"));
				pu.setString(4, rsr.getString("upgraded_from"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save database_version with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies application ids and names. This is the first data table export writes, because
	 * application_settings refers to it by application_id.
	 */
	private void copyApplications() throws SQLException {
		final String h2Stmt = "SELECT * FROM application";
		final String sqliteStmt = "INSERT INTO application (id, name) VALUES (?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("name"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save application with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies settings as key and value strings, each tied to an application_id and carrying an
	 * integer type.
	 */
	private void copyApplicationSettings() throws SQLException {
		final String h2Stmt = "SELECT * FROM application_settings";
		final String sqliteStmt = "INSERT INTO application_settings (id, key, value, application_id, type) VALUES (?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("key"));
				pu.setString(3, rsr.getString("value"));
				pu.setInteger(4, rsr.getInteger("application_id"));
				pu.setInteger(5, rsr.getInteger("type"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save application_settings with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies text function ids and names with their only_once_per_app flag; app_text refers to
	 * these ids by function_id.
	 */
	private void copyAppTextFunctions() throws SQLException {
		final String h2Stmt = "SELECT * FROM app_text_functions";
		final String sqliteStmt = "INSERT INTO app_text_functions (id, name, only_once_per_app) VALUES (?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("name"));
				pu.setBoolean(3, rsr.getBoolean("only_once_per_app"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save app_text_functions with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies app texts with their function id, text, order rank and modified date; the function
	 * table has been committed by the call before.
	 */
	private void copyAppTexts() throws SQLException {
		final String h2Stmt = "SELECT * FROM app_text";
		final String sqliteStmt = "INSERT INTO app_text (id, function_id, text, order_rank, modified) VALUES (?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("function_id"));
				pu.setString(3, rsr.getString("text"));
				pu.setInteger(4, rsr.getInteger("order_rank"));
				pu.setDate(5, rsr.getDate("modified"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save app_text with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies binary function ids and names with their only_once_per_app flag; app_binary refers to
	 * these ids by function_id.
	 */
	private void copyAppBinaryFunctions() throws SQLException {
		final String h2Stmt = "SELECT * FROM app_binary_functions";
		final String sqliteStmt = "INSERT INTO app_binary_functions (id, name, only_once_per_app) VALUES (?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("name"));
				pu.setBoolean(3, rsr.getBoolean("only_once_per_app"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save app_binary_functions with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies app binaries with function id, order rank and modified date; each row's data blob is
	 * read into a byte array and bound whole.
	 */
	private void copyAppBinaries() throws SQLException {
		final String h2Stmt = "SELECT * FROM app_binary";
		final String sqliteStmt = "INSERT INTO app_binary (id, function_id, data, order_rank, modified) VALUES (?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("function_id"));
				// getBytes is called on rs, the result set the reader was built on, rather than
				// through the reader.
				pu.setBytes(3, rs.getBytes("data"));
				pu.setInteger(4, rsr.getInteger("order_rank"));
				pu.setDate(5, rsr.getDate("modified"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save app_binary with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies IPS models with label, location id, modified date and the xml_file column, which is
	 * read as bytes and stored as a blob.
	 */
	private void copyIpsModels() throws SQLException {
		final String h2Stmt = "SELECT * FROM ips_model";
		final String sqliteStmt = "INSERT INTO ips_model (id, label, location_id, modified, xml_file) VALUES (?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("label"));
				pu.setInteger(3, rsr.getInteger("location_id"));
				pu.setDate(4, rsr.getDate("modified"));
				// As in copyAppBinaries, the blob is read straight from rs rather than through the
				// reader.
				pu.setBytes(5, rs.getBytes("xml_file"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save ips_model with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies latitude and longitude pairs by id. export calls it before copyImages, whose four
	 * corner columns hold these ids.
	 */
	private void copyGlobalCoordinates() throws SQLException {
		final String h2Stmt = "SELECT * FROM global_coordinate";
		final String sqliteStmt = "INSERT INTO global_coordinate (id, latitude, longitude) VALUES (?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setDouble(2, rsr.getDouble("latitude"));
				pu.setDouble(3, rsr.getDouble("longitude"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save global_coordinate with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies images with their location, four corner coordinate ids, width and height, and
	 * modified date. The pixel_to_local_tx value is kept as text, and the image file is read as
	 * bytes and bound whole, one row at a time.
	 */
	private void copyImages() throws SQLException {
		final String h2Stmt = "SELECT * FROM image";
		final String sqliteStmt = "INSERT INTO image (id, label, location_id, upper_left_coord_id, upper_right_coord_id, lower_left_coord_id, lower_right_coord_id, modified, image_width, image_height, pixel_to_local_tx, image_file) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("label"));
				pu.setInteger(3, rsr.getInteger("location_id"));
				pu.setInteger(4, rsr.getInteger("upper_left_coord_id"));
				pu.setInteger(5, rsr.getInteger("upper_right_coord_id"));
				pu.setInteger(6, rsr.getInteger("lower_left_coord_id"));
				pu.setInteger(7, rsr.getInteger("lower_right_coord_id"));
				pu.setDate(8, rsr.getDate("modified"));
				pu.setInteger(9, rsr.getInteger("image_width"));
				pu.setInteger(10, rsr.getInteger("image_height"));
				pu.setString(11, rsr.getString("pixel_to_local_tx"));
				pu.setBytes(12, rs.getBytes("image_file"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save image with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies the additional info functions, each with id, label and description; additional_info
	 * refers to them by function_id.
	 */
	private void copyAdditionalInfoFunctions() throws SQLException {
		final String h2Stmt = "SELECT * FROM additional_info_functions";
		final String sqliteStmt = "INSERT INTO additional_info_functions (id, label, description) VALUES (?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("label"));
				pu.setString(3, rsr.getString("description"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save additional_info_functions with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies POI file store functions, each with id, label, description and the only_once_per_poi
	 * flag; poi_filestore_intersect refers to them by function_id.
	 */
	private void copyPoiFilestoreFunctions() throws SQLException {
		final String h2Stmt = "SELECT * FROM poi_filestore_functions";
		final String sqliteStmt = "INSERT INTO poi_filestore_functions (id, label, description, only_once_per_poi) VALUES (?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("label"));
				pu.setString(3, rsr.getString("description"));
				pu.setBoolean(4, rsr.getBoolean("only_once_per_poi"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save poi_filestore_functions with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies MIME types, each with id, type string, file extension and description; the file store
	 * tables record a MIME type as an integer in their mime_type column.
	 */
	private void copyMimeTypes() throws SQLException {
		final String h2Stmt = "SELECT * FROM mime_type";
		final String sqliteStmt = "INSERT INTO mime_type (id, type, file_extension, description) VALUES (?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("type"));
				pu.setString(3, rsr.getString("file_extension"));
				pu.setString(4, rsr.getString("description"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save mime_type with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies additional infos with label, description and function id, after
	 * copyAdditionalInfoFunctions has committed the functions.
	 */
	private void copyAdditionalInfos() throws SQLException {
		final String h2Stmt = "SELECT * FROM additional_info";
		final String sqliteStmt = "INSERT INTO additional_info (id, label, description, function_id) VALUES (?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("label"));
				pu.setString(3, rsr.getString("description"));
				pu.setInteger(4, rsr.getInteger("function_id"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save additional_info with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies one file store table in two phases. First, the metadata columns of every row are
	 * selected without the file column, inserted into SQLite and committed, while the ids are
	 * collected. Then each id gets its own H2 query for the file column and a SQLite UPDATE that
	 * sets the blob on the row just inserted. The table name is concatenated into all three SQL
	 * texts; export passes only fixed names.
	 */
	private void copyFileStore(final String filestoreTable) throws SQLException {
		ResultSet rs2 = null;
		final String h2Stmt = "SELECT id, label, description,"
				+ " mime_type, md5sum, created, created_from, modified,"
				+ " modified_from FROM " + filestoreTable;
		final String sqliteStmt = "INSERT INTO "
				+ filestoreTable
				+ " (id, label, description, mime_type, md5sum,"
				+ " created, created_from, modified,"
				+ " modified_from) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		final String chunkSqliteStmt = "UPDATE " + filestoreTable
				+ " SET file = ? WHERE id = ?";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		PreparedStatement ps2 = null;
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			// The ids are collected during the first pass so the second pass can fetch each blob
			// by id after the metadata result set has been read through.
			final List<Integer> ids = new ArrayList<Integer>();
			while (rsr.next()) {
				final int id = rsr.getInteger("id");
				ids.add(Integer.valueOf(id));
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, Integer.valueOf(id));
				pu.setString(2, rsr.getString("label"));
				pu.setString(3, rsr.getString("description"));
				pu.setInteger(4, rsr.getInteger("mime_type"));
				pu.setString(5, rsr.getString("md5sum"));
				pu.setDate(6, rsr.getDate("created"));
				pu.setString(7, rsr.getString("created_from"));
				pu.setDate(8, rsr.getDate("modified"));
				pu.setString(9, rsr.getString("modified_from"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save file_store with id=" + id);
				}
			}
			// The metadata rows are committed before any blob is written, so the UPDATEs below
			// find every id already present.
			this.connection.commit();
			int n = 0;
			for (final Integer id : ids) {
				// A fresh H2 statement is prepared for every id and closed at the end of the
				// iteration.
				ps2 = this.h2Database.prepare("SELECT file FROM "
						+ filestoreTable + " WHERE id = ?");
				ps2.setInt(1, id);
				rs2 = ps2.executeQuery();
				// No H2 row for an id leaves that row's file column unset in SQLite; this is only
				// logged.
				if (rs2.next()) {
					final ParameterizedUpdate pu = new ParameterizedUpdate(
							this.sqliteConnection, chunkSqliteStmt);
					pu.setBytes(1, rs2.getBytes("file"));
					pu.setInteger(2, id);
					if (pu.executeUpdate() != 1) {
						LOG.error("could not save data to " + filestoreTable
								+ " with id=" + id);
					}
				} else {
					LOG.error(filestoreTable + " entry has not file data, id="
							+ id);
				}
				// n counts blob updates, and every BATCH_SIZE of them the open transaction is
				// committed. With 45 ids, commits happen after the 20th and the 40th, and the
				// commit after the loop covers the last 5.
				if (++n % BATCH_SIZE == 0) {
					this.connection.commit();
				}
				// The current blob's result set and statement are released before the next id is
				// prepared.
				this.h2Database.closeQuietly(rs2, ps2);
			}
			// The final commit covers the updates since the last batch boundary, and covers all of
			// them when there are fewer than BATCH_SIZE ids.
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
			// If an exception interrupts the blob loop, this releases the result set and statement
			// of the id being processed; on a normal finish they hold the last pair already handed
			// to closeQuietly inside the loop.
			this.h2Database.closeQuietly(rs2, ps2);
		}
	}

	/**
	 * Copies POIs with label, description, is_template flag, audit dates and names, and global_id
	 * text; the label is read from rs directly.
	 */
	private void copyPois() throws SQLException {
		final String h2Stmt = "SELECT * FROM poi";
		final String sqliteStmt = "INSERT INTO poi (id, label, description, is_template, created, created_from, modified, modified_from, deleted, global_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rs.getString("label"));
				pu.setString(3, rsr.getString("description"));
				pu.setBoolean(4, rsr.getBoolean("is_template"));
				pu.setDate(5, rsr.getDate("created"));
				pu.setString(6, rsr.getString("created_from"));
				pu.setDate(7, rsr.getDate("modified"));
				pu.setString(8, rsr.getString("modified_from"));
				pu.setDate(9, rsr.getDate("deleted"));
				pu.setString(10, rsr.getString("global_id"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save poi with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies the POI to additional-info pairs by id. It runs after both POIs and additional infos
	 * are in SQLite.
	 */
	private void copyPoiAdditionalInfoIntersect() throws SQLException {
		final String h2Stmt = "SELECT * FROM poi_additional_info_intersect";
		final String sqliteStmt = "INSERT INTO poi_additional_info_intersect (id, poi_id, additional_info_id) VALUES (?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("poi_id"));
				pu.setInteger(3, rsr.getInteger("additional_info_id"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save poi_additional_info_intersect with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies answers with their type id, group id, global_id and content text; answer_types and
	 * answer_group have been copied just before.
	 */
	private void copyAnswers() throws SQLException {
		final String h2Stmt = "SELECT * FROM answer";
		final String sqliteStmt = "INSERT INTO answer (id, answer_type_id, answer_group_id, global_id, content) VALUES (?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("answer_type_id"));
				pu.setInteger(3, rsr.getInteger("answer_group_id"));
				pu.setString(4, rsr.getString("global_id"));
				pu.setString(5, rsr.getString("content"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save answer with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies questions with their type id, global_id and content text; question_types is copied
	 * just before.
	 */
	private void copyQuestions() throws SQLException {
		final String h2Stmt = "SELECT * FROM question";
		final String sqliteStmt = "INSERT INTO question (id, question_type_id, global_id, content) VALUES (?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("question_type_id"));
				pu.setString(3, rsr.getString("global_id"));
				pu.setString(4, rsr.getString("content"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save question with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies question-answer pairs with the is_correct flag and the order_rank that orders answers
	 * within a question.
	 */
	private void copyQuestionAnswerIntersect() throws SQLException {
		final String h2Stmt = "SELECT * FROM question_answer_intersect";
		final String sqliteStmt = "INSERT INTO question_answer_intersect "
				+ "(id, question_id, answer_id, is_correct, order_rank) "
				+ "VALUES (?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("question_id"));
				pu.setInteger(3, rsr.getInteger("answer_id"));
				pu.setBoolean(4, rsr.getBoolean("is_correct"));
				pu.setInteger(5, rsr.getInteger("order_rank"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save question_answer_intersect with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies question groups with label, content and global_id text.
	 */
	private void copyQuestionGroups() throws SQLException {
		final String h2Stmt = "SELECT * FROM question_group";
		final String sqliteStmt = "INSERT INTO question_group (id, label, content, global_id) VALUES (?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("label"));
				pu.setString(3, rsr.getString("content"));
				pu.setString(4, rsr.getString("global_id"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save question_group with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies question membership of each question group, together with an order rank.
	 */
	private void copyQuestionGroupQuestionIntersect() throws SQLException {
		final String h2Stmt = "SELECT * FROM question_group_question_intersect";
		final String sqliteStmt = "INSERT INTO question_group_question_intersect "
				+ "(id, question_group_id, question_id, order_rank) "
				+ "VALUES (?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("question_group_id"));
				pu.setInteger(3, rsr.getInteger("question_id"));
				pu.setInteger(4, rsr.getInteger("order_rank"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save question_group_question_intersect with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies the question groups attached to each POI, each with an order rank. export calls it
	 * before copyPois, so these rows can name POI ids not yet written to SQLite.
	 */
	private void copyPoiQuestionGroupIntersect() throws SQLException {
		final String h2Stmt = "SELECT * FROM poi_question_group_intersect";
		final String sqliteStmt = "INSERT INTO poi_question_group_intersect (id, poi_id, question_group_id, order_rank) VALUES (?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("poi_id"));
				pu.setInteger(3, rsr.getInteger("question_group_id"));
				pu.setInteger(4, rsr.getInteger("order_rank"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save poi_question_group_intersect with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies a link table with id, two reference columns, a function column and order_rank, using
	 * column names passed in by export. For example, answer_answer_file_intersect with answer_id,
	 * answer_file_id and function_id gives INSERT INTO answer_answer_file_intersect (id,
	 * answer_id, answer_file_id, function_id, order_rank) VALUES (?, ?, ?, ?, ?). The same names
	 * are used to read the H2 columns, so the source and target tables must share column names.
	 */
	private void copyLinkTable(final String tableName, final String leftField,
			final String rightField, final String functionField)
			throws SQLException {
		final String h2Stmt = "SELECT * FROM " + tableName;
		final String sqliteStmt = "INSERT INTO "
				+ tableName
				+ " (id, "
				+ leftField
				+ ", "
				+ rightField
				+ ", "
				+ functionField
				+ ","
				+ " order_rank) VALUES (?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger(leftField));
				pu.setInteger(3, rsr.getInteger(rightField));
				pu.setInteger(4, rsr.getInteger(functionField));
				pu.setInteger(5, rsr.getInteger("order_rank"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save " + tableName + " with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies a table made only of id and label, building both statements from the table name;
	 * every value in that name is a constant in export.
	 */
	private void copyLabelTable(final String tableName) throws SQLException {
		final String h2Stmt = "SELECT * FROM " + tableName;
		final String sqliteStmt = "INSERT INTO " + tableName
				+ " (id, label) VALUES (?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("label"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save " + tableName + " with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies the files attached to each POI, with file store id, function id and order rank; it
	 * runs after POIs, the file_store table and the POI file store functions have been copied.
	 */
	private void copyPoiFilestoreIntersect() throws SQLException {
		final String h2Stmt = "SELECT * FROM poi_filestore_intersect";
		final String sqliteStmt = "INSERT INTO poi_filestore_intersect (id, poi_id, filestore_id, function_id, order_rank) VALUES (?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("poi_id"));
				pu.setInteger(3, rsr.getInteger("filestore_id"));
				pu.setInteger(4, rsr.getInteger("function_id"));
				pu.setInteger(5, rsr.getInteger("order_rank"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save poi_filestore_intersect with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies screens with their location, three category ids, type, the home_screen, zoom and
	 * scroll flags, view mode values, background colour as an integer, and default rotation as a
	 * double.
	 */
	private void copyScreens() throws SQLException {
		final String h2Stmt = "SELECT * FROM screen";
		final String sqliteStmt = "INSERT INTO screen (id, name, location_id, "
				+ "topology_root_category_id, ooi_root_category_id, default_selected_ooi_category_id, "
				+ "type, home_screen, zoom_allowed, scroll_allowed, "
				+ "allowed_view_modes, default_view_mode, background_color, "
				+ "default_rotation) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("name"));
				pu.setInteger(3, rsr.getInteger("location_id"));
				pu.setInteger(4, rsr.getInteger("topology_root_category_id"));
				pu.setInteger(5, rsr.getInteger("ooi_root_category_id"));
				pu.setInteger(6,
						rsr.getInteger("default_selected_ooi_category_id"));
				pu.setInteger(7, rsr.getInteger("type"));
				pu.setBoolean(8, rsr.getBoolean("home_screen"));
				pu.setBoolean(9, rsr.getBoolean("zoom_allowed"));
				pu.setBoolean(10, rsr.getBoolean("scroll_allowed"));
				pu.setInteger(11, rsr.getInteger("allowed_view_modes"));
				pu.setInteger(12, rsr.getInteger("default_view_mode"));
				pu.setInteger(13, rsr.getInteger("background_color"));
				pu.setDouble(14, rsr.getDouble("default_rotation"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save screen with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies screen elements with POI, category and screen ids, both click action ids, visibility
	 * and area colours as integers, and the three display flags.
	 */
	private void copyScreenElements() throws SQLException {
		final String h2Stmt = "SELECT * FROM screen_element";
		final String sqliteStmt = "INSERT INTO screen_element (id, poi_id, ooi_category_id, "
				+ "screen_id, short_click_action_id, long_click_action_id, always_visible,"
				+ " area_fill_color, "
				+ "area_border_color, hide_icon_on_screen, hide_text_on_screen, icon_fills_area) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("poi_id"));
				pu.setInteger(3, rsr.getInteger("ooi_category_id"));
				pu.setInteger(4, rsr.getInteger("screen_id"));
				pu.setInteger(5, rsr.getInteger("short_click_action_id"));
				pu.setInteger(6, rsr.getInteger("long_click_action_id"));
				pu.setBoolean(7, rsr.getBoolean("always_visible"));
				pu.setInteger(8, rsr.getInteger("area_fill_color"));
				pu.setInteger(9, rsr.getInteger("area_border_color"));
				pu.setBoolean(10, rsr.getBoolean("hide_icon_on_screen"));
				pu.setBoolean(11, rsr.getBoolean("hide_text_on_screen"));
				pu.setBoolean(12, rsr.getBoolean("icon_fills_area"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save screen_element with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies POI categories with description, parent_id and order rank.
	 */
	private void copyPoiCategories() throws SQLException {
		// ORDER BY id inserts categories in ascending id order, so a parent whose id is smaller
		// than its child's is already in SQLite when the child is written.
		final String h2Stmt = "SELECT * FROM poi_category ORDER BY id";
		final String sqliteStmt = "INSERT INTO poi_category (id, label, description, "
				+ "parent_id, order_rank) VALUES (?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rsr.getString("label"));
				pu.setString(3, rsr.getString("description"));
				pu.setInteger(4, rsr.getInteger("parent_id"));
				pu.setInteger(5, rsr.getInteger("order_rank"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save poi_category with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies element placements with their integer type, topology category and screen element id,
	 * after the screen elements have been committed.
	 */
	private void copyElementPlacements() throws SQLException {
		final String h2Stmt = "SELECT * FROM element_placement";
		final String sqliteStmt = "INSERT INTO element_placement (id, type, "
				+ "topology_category_id, screen_element_id) VALUES (?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("type"));
				pu.setInteger(3, rsr.getInteger("topology_category_id"));
				pu.setInteger(4, rsr.getInteger("screen_element_id"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save element_placement with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies area positions for each element placement, with global latitude, longitude and
	 * altitude and local x, y and z as doubles.
	 */
	private void copyAreaPositions() throws SQLException {
		final String h2Stmt = "SELECT * FROM area_positions";
		final String sqliteStmt = "INSERT INTO area_positions (id, element_placement_id, "
				+ "latitude, longitude, altitude, local_coordinate_x, "
				+ "local_coordinate_y, local_coordinate_z) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("element_placement_id"));
				pu.setDouble(3, rsr.getDouble("latitude"));
				pu.setDouble(4, rsr.getDouble("longitude"));
				pu.setDouble(5, rsr.getDouble("altitude"));
				pu.setDouble(6, rsr.getDouble("local_coordinate_x"));
				pu.setDouble(7, rsr.getDouble("local_coordinate_y"));
				pu.setDouble(8, rsr.getDouble("local_coordinate_z"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save area_positions with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * First half of the two-step element action copy: each action is inserted with only id, type
	 * and parameters. All six link columns are null, so screen elements can refer to the actions
	 * before screens, POIs, paths and files they point to are complete.
	 */
	private void copyElementActionsWithoutLinks() throws SQLException {
		ResultSet rs = null;
		final String h2Stmt = "SELECT * FROM element_action";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		final String sqliteStmt = "INSERT INTO element_action (id, type, screen_id, category_id, "
				+ "poi_id, path_id, file_id, area_id, parameters) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("type"));
				// The casts give each null literal the Integer type the setter takes; the real
				// values are written later by updateElementActionLinks.
				pu.setInteger(3, (Integer) null);
				pu.setInteger(4, (Integer) null);
				pu.setInteger(5, (Integer) null);
				pu.setInteger(6, (Integer) null);
				pu.setInteger(7, (Integer) null);
				pu.setInteger(8, (Integer) null);
				pu.setString(9, rsr.getString("parameters"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save element_action (without links) with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Second half of the element action copy: H2 is read again and, for each action id, the six
	 * link columns are set with an UPDATE. The action rows must already be in SQLite, so this only
	 * works after copyElementActionsWithoutLinks.
	 */
	private void updateElementActionLinks() throws SQLException {
		final String h2Stmt = "SELECT * FROM element_action";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		final String sqliteStmt = "UPDATE element_action SET screen_id = ?, category_id = ?, "
				+ "poi_id = ?, path_id = ?, file_id = ?, area_id = ? WHERE id = ?";
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("screen_id"));
				pu.setInteger(2, rsr.getInteger("category_id"));
				pu.setInteger(3, rsr.getInteger("poi_id"));
				pu.setInteger(4, rsr.getInteger("path_id"));
				pu.setInteger(5, rsr.getInteger("file_id"));
				pu.setInteger(6, rsr.getInteger("area_id"));
				pu.setInteger(7, rsr.getInteger("id"));
				// A count other than one means no SQLite row carries this id, for instance when
				// its insert in the first half failed; it is only logged.
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save links of element_action with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies location-POI pairs together with the screen on which the POI appears. It runs after
	 * locations, POIs and screens are all present.
	 */
	private void copyLocationPoiIntersect() throws SQLException {
		final String h2Stmt = "SELECT * FROM location_poi_intersect";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		final String sqliteStmt = "INSERT INTO location_poi_intersect (id, location_id, "
				+ "poi_id, screen_id) VALUES (?, ?, ?, ?)";
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("location_id"));
				pu.setInteger(3, rsr.getInteger("poi_id"));
				pu.setInteger(4, rsr.getInteger("screen_id"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save location_poi_intersect with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies paths with label, description, location id, audit dates and names, and deleted date;
	 * the label is read from rs directly.
	 */
	private void copyPaths() throws SQLException {
		final String h2Stmt = "SELECT * FROM path";
		final String sqliteStmt = "INSERT INTO path (id, label, description, "
				+ "location_id, created, created_from, modified, "
				+ "modified_from, deleted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setString(2, rs.getString("label"));
				pu.setString(3, rsr.getString("description"));
				pu.setInteger(4, rsr.getInteger("location_id"));
				pu.setDate(5, rsr.getDate("created"));
				pu.setString(6, rsr.getString("created_from"));
				pu.setDate(7, rsr.getDate("modified"));
				pu.setString(8, rsr.getString("modified_from"));
				pu.setDate(9, rsr.getDate("deleted"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save path with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies the points of each path with global and local coordinates as doubles and the integer
	 * rank column.
	 */
	private void copyPathPoints() throws SQLException {
		final String h2Stmt = "SELECT * FROM path_points";
		final String sqliteStmt = "INSERT INTO path_points (id, path_id, latitude, "
				+ "longitude, altitude, local_x, local_y, local_z, rank) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("path_id"));
				pu.setDouble(3, rsr.getDouble("latitude"));
				pu.setDouble(4, rsr.getDouble("longitude"));
				pu.setDouble(5, rsr.getDouble("altitude"));
				pu.setDouble(6, rsr.getDouble("local_x"));
				pu.setDouble(7, rsr.getDouble("local_y"));
				pu.setDouble(8, rsr.getDouble("local_z"));
				pu.setInteger(9, rsr.getInteger("rank"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save path_points with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies which path points belong to which element placement, after both paths and placements
	 * have been committed.
	 */
	private void copyElementPlacementPathPointsIntersect() throws SQLException {
		final String h2Stmt = "SELECT * FROM element_placement_path_points_intersect";
		final String sqliteStmt = "INSERT INTO element_placement_path_points_intersect "
				+ "(id, path_point_id, element_placement_id) "
				+ "VALUES (?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("path_point_id"));
				pu.setInteger(3, rsr.getInteger("element_placement_id"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save element_placement_path_points_intersect with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies graph infos with location id, label, description and the audit and deleted dates; the
	 * label is read from rs directly.
	 */
	private void copyGraphInfos() throws SQLException {
		final String h2Stmt = "SELECT * FROM graph_info";
		final String sqliteStmt = "INSERT INTO graph_info (id, location_id, label, "
				+ "description, created, created_from, modified, "
				+ "modified_from, deleted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("location_id"));
				pu.setString(3, rs.getString("label"));
				pu.setString(4, rsr.getString("description"));
				pu.setDate(5, rsr.getDate("created"));
				pu.setString(6, rsr.getString("created_from"));
				pu.setDate(7, rsr.getDate("modified"));
				pu.setString(8, rsr.getString("modified_from"));
				pu.setDate(9, rsr.getDate("deleted"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save graph_info with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies graph points with global latitude, longitude and altitude and local x, y and z
	 * coordinates.
	 */
	private void copyGraphPoints() throws SQLException {
		final String h2Stmt = "SELECT * FROM graph_points";
		final String sqliteStmt = "INSERT INTO graph_points (id, latitude, "
				+ "longitude, altitude, local_coordinate_x, "
				+ "local_coordinate_y, local_coordinate_z) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setDouble(2, rsr.getDouble("latitude"));
				pu.setDouble(3, rsr.getDouble("longitude"));
				pu.setDouble(4, rsr.getDouble("altitude"));
				pu.setDouble(5, rsr.getDouble("local_coordinate_x"));
				pu.setDouble(6, rsr.getDouble("local_coordinate_y"));
				pu.setDouble(7, rsr.getDouble("local_coordinate_z"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save graph_points with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

	/**
	 * Copies graph edges with start and stop point ids, direction, priority, floor_change and
	 * graph_info_id as integers. export calls it after both copyGraphPoints and copyGraphInfos, so
	 * both ends and the owning graph info are already written.
	 */
	private void copyGraphEdges() throws SQLException {
		final String h2Stmt = "SELECT * FROM graph_edges";
		final String sqliteStmt = "INSERT INTO graph_edges (id, graph_point_start_id, "
				+ "graph_point_stop_id, direction, priority, "
				+ "floor_change, graph_info_id) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?)";
		final PreparedStatement ps = this.h2Database.prepare(h2Stmt);
		ResultSet rs = null;
		try {
			rs = ps.executeQuery();
			final ResultSetReader rsr = new ResultSetReader(rs);
			while (rsr.next()) {
				final ParameterizedUpdate pu = new ParameterizedUpdate(
						this.sqliteConnection, sqliteStmt);
				pu.setInteger(1, rsr.getInteger("id"));
				pu.setInteger(2, rsr.getInteger("graph_point_start_id"));
				pu.setInteger(3, rsr.getInteger("graph_point_stop_id"));
				pu.setInteger(4, rsr.getInteger("direction"));
				pu.setInteger(5, rsr.getInteger("priority"));
				pu.setInteger(6, rsr.getInteger("floor_change"));
				pu.setInteger(7, rsr.getInteger("graph_info_id"));
				if (pu.executeUpdate() != 1) {
					LOG.error("could not save graph_edges with id="
							+ rsr.getInteger("id"));
				}
			}
			this.connection.commit();
		} finally {
			this.h2Database.closeQuietly(rs, ps);
		}
	}

}
