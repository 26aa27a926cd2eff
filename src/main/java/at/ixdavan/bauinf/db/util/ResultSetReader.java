package at.ixdavan.bauinf.db.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Helps to read data from ResultSets more easily.
 *
 */
public class ResultSetReader {

	/**
	 * Number of rows advanced past with next; 0 before the first row and after the end.
	 */
	private int rowCount = 0;

	private ResultSet resultSet;

	/**
	 * Instantiates a new result set reader.
	 *
	 * @param rs
	 *            the ResultSet to read data from
	 */
	public ResultSetReader(final ResultSet rs) {
		resultSet = rs;
	}

	/**
	 * Move the cursor to the next row.
	 *
	 * @return true, if there are more rows
	 * @throws SQLException
	 *             if an error occurs
	 */
	public boolean next() throws SQLException {
		final boolean result = resultSet.next();
		// Counts rows read so far and resets to zero once the cursor runs past the last row, so
		// after a full pass getRowCount reports 0.
		rowCount = result ? rowCount + 1 : 0;
		return result;
	}
	
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Gets a Boolean value
	 *
	 * @param column
	 *            the column
	 * @return the boolean
	 * @throws SQLException
	 *             the sQL exception
	 * @see ResultSetReader#getBoolean(ResultSet, String)
	 */
	public final Boolean getBoolean(final String column) throws SQLException {
		return getBoolean(resultSet, column);
	}

	/**
	 * Gets a Byte value
	 *
	 * @param column
	 *            the column
	 * @return the byte
	 * @throws SQLException
	 *             the sQL exception
	 * @see ResultSetReader#getByte(ResultSet, String)
	 */
	public final Byte getByte(final String column) throws SQLException {
		return getByte(resultSet, column);
	}

	/**
	 * Gets a Double value
	 *
	 * @param column
	 *            the column
	 * @return the double
	 * @throws SQLException
	 *             the sQL exception
	 * @see ResultSetReader#getDouble(ResultSet, String)
	 */
	public final Double getDouble(final String column) throws SQLException {
		return getDouble(resultSet, column);
	}

	/**
	 * Gets a Float value
	 *
	 * @param column
	 *            the column
	 * @return the float
	 * @throws SQLException
	 *             the sQL exception
	 * @see ResultSetReader#getFloat(ResultSet, String)
	 */
	public final Float getFloat(final String column) throws SQLException {
		return getFloat(resultSet, column);
	}

	/**
	 * Gets an Integer value
	 *
	 * @param column
	 *            the column
	 * @return the integer
	 * @throws SQLException
	 *             the sQL exception
	 * @see ResultSetReader#getInteger(ResultSet, String)
	 */
	public final Integer getInteger(final String column) throws SQLException {
		return getInteger(resultSet, column);
	}

	/**
	 * Gets a Long value
	 *
	 * @param column
	 *            the column
	 * @return the long
	 * @throws SQLException
	 *             the sQL exception
	 * @see ResultSetReader#getLong(ResultSet, String)
	 */
	public final Long getLong(final String column) throws SQLException {
		return getLong(resultSet, column);
	}

	/**
	 * Gets a Short value
	 *
	 * @param column
	 *            the column
	 * @return the short
	 * @throws SQLException
	 *             the sQL exception
	 * @see ResultSetReader#getShort(ResultSet, String)
	 */
	public final Short getShort(final String column) throws SQLException {
		return getShort(resultSet, column);
	}

	/**
	 * Gets a String
	 *
	 * @param column
	 *            the column
	 * @return the string
	 * @throws SQLException
	 *             the sQL exception
	 */
	public final String getString(final String column) throws SQLException {
		return resultSet.getString(column);
	}

	/**
	 * Gets a Date
	 *
	 * @param column
	 *            the column
	 * @return the date
	 * @throws SQLException
	 *             the sQL exception
	 * @see ResultSetReader#getDate(ResultSet, String)
	 */
	public final Date getDate(final String column) throws SQLException {
		return getDate(resultSet, column);
	}

	/**
	 * Gets a Boolean value.
	 *
	 * @param rs
	 *            the ResultSet
	 * @param column
	 *            the column
	 * @return the boolean or null if the column contains a NULL
	 * @throws SQLException
	 *             the sQL exception
	 */
	public static final Boolean getBoolean(final ResultSet rs,
		final String column) throws SQLException {
		// JDBC returns false for SQL NULL, so wasNull is only consulted when the value is false to
		// tell a real false from a NULL.
		Boolean b = Boolean.valueOf(rs.getBoolean(column));
		if (!b.booleanValue()) {
			if (rs.wasNull()) {
				b = null;
			}
		}
		return b;
	}

	/**
	 * Gets a Byte value.
	 *
	 * @param rs
	 *            the ResultSet
	 * @param column
	 *            the column
	 * @return the byte or null if the column contains a NULL
	 * @throws SQLException
	 *             the sQL exception
	 */
	public static final Byte getByte(final ResultSet rs, final String column)
		throws SQLException {
		// JDBC returns 0 for SQL NULL; wasNull must be checked right after the getter and before
		// any other column is read, because it reports on the last read column.
		Byte x = Byte.valueOf(rs.getByte(column));
		if (x.byteValue() == 0) {
			if (rs.wasNull()) {
				x = null;
			}
		}
		return x;
	}

	/**
	 * Gets a Double value.
	 *
	 * @param rs
	 *            the ResultSet
	 * @param column
	 *            the column
	 * @return the double or null if the column contains a NULL
	 * @throws SQLException
	 *             the sQL exception
	 */
	public static final Double getDouble(final ResultSet rs, final String column)
		throws SQLException {
		// A stored 0.0 and a NULL both come back as 0; only wasNull tells them apart, and only a
		// zero result needs the check.
		Double x = Double.valueOf(rs.getDouble(column));
		if (x.doubleValue() == 0) {
			if (rs.wasNull()) {
				x = null;
			}
		}
		return x;
	}

	/**
	 * Gets a Float value.
	 *
	 * @param rs
	 *            the ResultSet
	 * @param column
	 *            the column
	 * @return the float or null if the column contains a NULL
	 * @throws SQLException
	 *             the sQL exception
	 */
	public static final Float getFloat(final ResultSet rs, final String column)
		throws SQLException {
		Float x = Float.valueOf(rs.getFloat(column));
		if (x.floatValue() == 0) {
			if (rs.wasNull()) {
				x = null;
			}
		}
		return x;
	}

	/**
	 * Gets an Integer value.
	 *
	 * @param rs
	 *            the ResultSet
	 * @param column
	 *            the column
	 * @return the integer or null if the column contains a NULL
	 * @throws SQLException
	 *             the sQL exception
	 */
	public static final Integer getInteger(final ResultSet rs,
		final String column) throws SQLException {
		// Same zero-then-wasNull pattern: a real 0 stays 0, a NULL becomes null.
		Integer x = Integer.valueOf(rs.getInt(column));
		if (x.intValue() == 0) {
			if (rs.wasNull()) {
				x = null;
			}
		}
		return x;
	}

	/**
	 * Gets a Long value.
	 *
	 * @param rs
	 *            the ResultSet
	 * @param column
	 *            the column
	 * @return the long or null if the column contains a NULL
	 * @throws SQLException
	 *             the sQL exception
	 */
	public static final Long getLong(final ResultSet rs, final String column)
		throws SQLException {
		Long x = Long.valueOf(rs.getLong(column));
		if (x.longValue() == 0) {
			if (rs.wasNull()) {
				x = null;
			}
		}
		return x;
	}

	/**
	 * Gets a Short value.
	 *
	 * @param rs
	 *            the ResultSet
	 * @param column
	 *            the column
	 * @return the short or null if the column contains a NULL
	 * @throws SQLException
	 *             the sQL exception
	 */
	public static final Short getShort(final ResultSet rs, final String column)
		throws SQLException {
		Short x = Short.valueOf(rs.getShort(column));
		if (x.shortValue() == 0) {
			if (rs.wasNull()) {
				x = null;
			}
		}
		return x;
	}

	/**
	 * Gets a Date value
	 *
	 * @param rs
	 *            the ResultSet
	 * @param column
	 *            the column
	 * @return the date
	 * @throws SQLException
	 *             the sQL exception
	 */
	public static final Date getDate(final ResultSet rs, final String column)
		throws SQLException {
		// Reads as a timestamp so the time of day is kept; a NULL column yields null instead of a
		// Date.
		final Timestamp timestamp = rs.getTimestamp(column);
		return timestamp == null ? null : new Date(timestamp.getTime());
	}
}
