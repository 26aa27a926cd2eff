package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets IDs from tables.
 * 
 */
public class IdLoader {

	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger
		.getLogger(IdLoader.class);

	private final Table table;

	/**
	 * Instantiates a new id loader.
	 * 
	 * @param table
	 *            the table
	 */
	private IdLoader(final Table table) {
		this.table = table;
	}

	/**
	 * Gets the IDs from the given table.
	 * 
	 * @param table
	 *            the table
	 * @return the ids
	 */
	public static List<Integer> loadIds(final Table table) {
		return new IdLoader(table).selectIds();
	}

	/**
	 * Loads all IDs from the table.
	 * 
	 * @return the IDs
	 */
	private List<Integer> selectIds() {
		ResultSet rs = null;
		final List<Integer> ids = new ArrayList<Integer>();
		PreparedStatement psSelect = null;
		try {
			final String idColumn = table.getIdColumn().toString();
			final StringBuilder sql = new StringBuilder();
			sql.append("SELECT ").append(idColumn).append(" FROM ").append(
				table.getName());
			// Selects only the ID column of every row, with no restriction.
			psSelect = CadmsDB.getInstance().prepare(sql.toString());
			rs = psSelect.executeQuery();
			while (rs.next()) {
				// getInt returns 0 for a NULL ID, so such rows are listed as 0.
				final int id = rs.getInt(idColumn);
				ids.add(Integer.valueOf(id));
			}
		} catch (final SQLException e) {
			logger.error("could not get IDs from table " + table.getName(), e);
			throw new SqlLoadingException(e);
		} finally {
			// Result set and statement are closed on success and on failure alike.
			CadmsDB.getInstance().closeQuietly(rs, psSelect);
		}
		return ids;
	}

}
