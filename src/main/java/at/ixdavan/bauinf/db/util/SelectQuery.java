package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.SqlLoadingException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds SELECT queries.
 * 
 */
public class SelectQuery extends SqlStatement {

	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger
		.getLogger(SelectQuery.class);

	/**
	 * One value per column; a later restriction on the same column replaces the earlier one.
	 */
	private final HashMap<Column, Object> restrictions = new HashMap<Column, Object>();

	/** the columns that appear in the SELECT clause */
	private final Set<Column> columns = new HashSet<Column>();

	private String sql = "";

	private final Table table;

	/**
	 * Instantiates a new select query that selects ALL columns.
	 *
	 * @param table the table
	 */
	public SelectQuery(final Table table) {
		this.table = table;
		columns.addAll(Arrays.asList(table.getColumns()));
	}

	/**
	 * Instantiates a new select query.
	 * 
	 * @param table
	 *            the table
	 * @param column
	 *            the column
	 * @param otherColumns
	 *            the other columns
	 */
	public SelectQuery(final Table table, final Column column,
		final Column... otherColumns) {
		this.table = table;
		columns.add(column);
		if (otherColumns != null && otherColumns.length > 0) {
			for (final Column c : otherColumns) {
				columns.add(c);
			}
		}
	}

	/**
	 * Execute a select statement and use the {@link RowVisitor} to read the
	 * data.
	 *
	 * @param selectSql the SQL statement
	 * @param rowVisitor the row visitor
	 * @return true, if execution was successful
	 */
	public static boolean executeSelect(final String selectSql, final RowVisitor rowVisitor) {
		SqlStatement statement = null;
		boolean b = false;
		try {
			// Anonymous subclass because SqlStatement cannot be instantiated directly.
			statement = new SqlStatement(selectSql){};
			b = statement.forEachRow(rowVisitor);
		} catch (SQLException e) {
			logger.error("could execute select statement: " + selectSql, e);
			throw new SqlLoadingException(e);
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
		return b;
	}
	
	/**
	 * Adds the restriction for the SELECT.
	 *
	 * @param column the column
	 * @param value the value
	 */
	public void addRestriction(final Column column, final Object value) {
		restrictions.put(column, value);
	}

	/**
	 * Executes the query with the given RowVisitor
	 *
	 * @param rowHandler the row handler
	 * @return true, if execution was successful
	 * @see RowVisitor
	 */
	public boolean executeWithHandler(final RowVisitor rowHandler) {
		try {
			buildSql();
			return super.forEachRow(rowHandler);
		} catch (final SQLException e) {
			logger.error("could execute select statement: " + sql, e);
			throw new SqlLoadingException(e);
		} finally {
			// Closed in every case, so a query object is meant for one execution.
			super.close();
		}
	}

	/**
	 * Builds the sql and binds the restriction values.
	 */
	private void buildSql() {
		final StringBuilder sb = new StringBuilder(256);
		sb.append("SELECT ");
		for (final Column c : columns) {
			sb.append(c.toString()).append(',');
		}
		// Removes the trailing comma; column order follows the hash set, not the table definition.
		sb.setLength(sb.length() - 1);
		sb.append(" FROM ");
		sb.append(table.getName());
		final List<Column> placeholders = new ArrayList<Column>(
			restrictions.size());
		if (restrictions.size() > 0) {
			sb.append(" WHERE ");
			for (final Map.Entry<Column, Object> e : restrictions.entrySet()) {
				final Column key = e.getKey();
				// A null value becomes IS NULL since "= NULL" never matches in SQL, and it takes
				// no placeholder.
				if (e.getValue() == null) {
					sb.append('(').append(key).append(" IS NULL) and ");
				} else {
					sb.append('(').append(key).append(" = ?) and ");
					placeholders.add(key);
				}
			}
			// Cuts the trailing "and " after the last condition, leaving a harmless space before
			// it.
			sb.setLength(sb.length() - 4);
		}
		sql = sb.toString();
		super.prepare(sql);
		// Placeholders were recorded in the same iteration order as the SQL text, so index i binds
		// the i-th "= ?".
		for (int i = 1; i <= placeholders.size(); i++) {
			final Column c = placeholders.get(i - 1);
			super.setParameter(i, c, restrictions.get(c));
		}
	}

}
