package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.poi.DatabaseItem;
import at.ixdavan.bauinf.db.util.Column.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * A general class to save an item to the appropriate database table. Intended
 * functionality is to set one or more columns within some table to certain
 * values and execute a data manipulation query (INSERT/UPDATE).
 * 
 */
public class RecordSaver extends SqlStatement {

	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger
		.getLogger(RecordSaver.class);

	/**
	 * Values to write, keyed by column; the ID column is added only while binding, never through
	 * setValue.
	 */
	private final Map<Column, Object> values = new HashMap<Column, Object>();

	private final Set<Column> referenceColumns = new HashSet<Column>();

	/** the columns that are left out of the INSERT or UPDATE statement */
	private final Set<Column> excludedColumns = new HashSet<Column>();

	private Integer id = null;

	/**
	 * Used internally to put the columns in order to bind them to the correct
	 * parameters.
	 */
	private final List<Column> columns = new ArrayList<Column>();

	private final DatabaseItem item;

	private final Table table;

	/**
	 * Instantiates a new database save.
	 * 
	 * @param item
	 *            the item
	 */
	public RecordSaver(final DatabaseItem item) {
		this.item = item;
		table = item.getTable();
	}

	/**
	 * Add columns containing foreign keys. The referenced items are not saved.
	 * 
	 * @param refcols
	 *            the columns
	 */
	public void addReferenceColumns(final Column... refcols) {
		for (final Column c : refcols) {
			if (c.getType() != Type.ITEM_REF) {
				if (c.getType() == Type.INTEGER) {
					// COMPATIBILITY TODO: remove
					logger.warn("column " + c
						+ " is legacy INTEGER column instead of ITEM_REF in table "
						+ item.getTable());
				} else {
					throw new IllegalArgumentException("column " + c
						+ " is of the wrong type: " + c.getType());
				}
			}
			referenceColumns.add(c);
		}
	}

	/**
	 * Exclude columns from the INSERT or UPDATE statement.
	 * 
	 * @param columns
	 *            the columns
	 */
	public void excludeColumns(final Column... columns) {
		for (final Column c : columns) {
			excludedColumns.add(c);
		}
	}

	/**
	 * Adds the reference columns and saves
	 * 
	 * @param refcols
	 *            the refcols
	 * @return the integer
	 * @see RecordSaver#addReferenceColumns(Column...)
	 * @see RecordSaver#save()
	 */
	public Integer saveWithColumns(final Column... refcols) {
		addReferenceColumns(refcols);
		return save();
	}

	/**
	 * Executes the INSERT or UPDATE statement depending on whether the database
	 * contains the item.
	 * 
	 * @return the ID of the saved item
	 */
	@SneakyThrows
	public Integer save() {
		// An item counts as stored only if its ID is set and exactly one row has it; otherwise a
		// new row is inserted.
		final int cnt = item.getId() == null ? 0 : CountQuery.countRows(
			item.getTable(), item.getId());
		int itemId;
		String sql;
		try {
			if (cnt == 1) {
				itemId = item.getId().intValue();
				sql = buildUpdateSql();
			} else {
				// New rows take their ID from the sequence named by the table title, not from the
				// item.
				itemId = CadmsDB.getInstance().nextSequenceValue(
					table.getTitle());
				sql = buildInsertSql();
			}
			super.prepare(sql);
			bindValues(itemId);
			if (logger.isDebugEnabled()) {
				logger.debug(super.toString());
			}
			super.executeUpdate();
		} finally {
			// The statement is closed even when preparing, binding or executing throws; the ID is
			// only recorded after a successful update.
			super.close();
		}
		id = Integer.valueOf(itemId);
		return id;
	}

	/**
	 * Gets the id
	 * 
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Binds the values to the appropriate positions in the statement.
	 * 
	 * @param itemId
	 *            the item id
	 */
	private void bindValues(final int itemId) {
		final Column idColumn = table.getIdColumn();
		// Binding the ID here means the ID column gets a value for both INSERT, where it is one of
		// the columns, and UPDATE, where it is the last parameter.
		values.put(idColumn, Integer.valueOf(itemId));
		int parameterIndex = 1;
		for (int i = 0; i < columns.size(); i++) {
			final Column c = columns.get(i);
			Object o = values.get(c);
			
			// Referenced items in ITEM_REF columns are saved before their own parameter is bound,
			// unless the column was marked as a reference column.
			if (o != null && c.getType() == Type.ITEM_REF) {
				if (!referenceColumns.contains(c)) {
					((DatabaseItem) o).save();
				}
			}
			
			setParameter(parameterIndex, c, o);			
			parameterIndex++;
		}
	}

	/**
	 * Set a value for column. This method links the given value with the given
	 * column. If the column refers to items, those items are automatically
	 * saved. Use {@link RecordSaver#setValueWithReference(Column, Object, boolean)}
	 * to explicitly mark columns as reference columns (i.e. do not save
	 * sub-items).
	 * 
	 * @param column
	 *            the column
	 * @param value
	 *            the value
	 */
	public void setValue(final Column column, final Object value) {
		// Each column may be set once; a second call throws rather than silently overwriting.
		if (column.equals(table.getIdColumn())) { // cannot set ID
			throw new IllegalArgumentException(
				"the ID columns cannot be set manually");
		}
		if (values.containsKey(column)) {
			throw new IllegalStateException("column " + column
				+ " already has a value assigned: " + values.get(column));
		}
		values.put(column, value);
	}

	/**
	 * Sets the value with the specified reference mode.
	 * 
	 * @param column
	 *            the column
	 * @param value
	 *            the value
	 * @param isReference
	 *            the isReference
	 * @see RecordSaver#setValue(Column, Object)
	 */
	public void setValueWithReference(final Column column, final Object value,
		final boolean isReference) {
		// isReference is ignored for columns that are not ITEM_REF.
		if (isReference && column.getType() == Type.ITEM_REF) {
			addReferenceColumns(column);
		}
		setValue(column, value);
	}

	/**
	 * Builds the INSERT sql.
	 * 
	 * @return the string
	 */
	@SuppressWarnings("boxing")
	private String buildInsertSql() {
		// INSERT lists every table column except excluded ones, so columns without a value are
		// bound as null.
		columns.addAll(Arrays.asList(table.getColumns()));
		columns.removeAll(excludedColumns);
		final StringBuilder sbCols = new StringBuilder();
		final StringBuilder sbArgs = new StringBuilder();
		sbCols.append("INSERT INTO ");
		sbCols.append(table.getName());
		sbCols.append(" (");
		for (final Column c : columns) {
			sbCols.append(c).append(", ");
			sbArgs.append("?, ");
		}
		// Drops the trailing ", " from both lists; e.g. "a, b, " becomes "a, b".
		sbCols.setLength(sbCols.length() - 2);
		sbArgs.setLength(sbArgs.length() - 2);
		sbCols.append(") values (").append(sbArgs).append(")");
		return sbCols.toString();
	}

	/**
	 * Builds the UPDATE sql. The ID column is not allowed.
	 * 
	 * @return the string
	 */
	private String buildUpdateSql() {
		final Column idColumn = table.getIdColumn();
		assert !values.containsKey(idColumn);
		// UPDATE sets only columns that were given a value, so untouched columns keep their stored
		// values.
		columns.addAll(values.keySet());
		columns.removeAll(excludedColumns);
		final StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ");
		sb.append(table.getName());
		sb.append(" SET ");
		for (final Column c : columns) {
			sb.append(c).append(" = ?, ");
		}
		sb.setLength(sb.length() - 2);
		sb.append(" WHERE ").append(idColumn).append(" = ?");
		// The ID is appended last so it binds to the WHERE placeholder after all SET parameters.
		columns.add(idColumn); // used to bind the ID value
		return sb.toString();
	}
}
