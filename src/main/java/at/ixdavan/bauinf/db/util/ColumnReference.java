package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.util.Column.Type;

/**
 * References data from a table.
 *
 */
public final class ColumnReference {

	private final Table table;

	private final Column column;

	/**
	 * Instantiates a new column reference.
	 *
	 * @param table
	 *            the table
	 * @param column
	 *            a column of TYPE.ITEM_REF
	 */
	public ColumnReference(final Table table, final Column column) {
		assert table != null && column != null;
		// Only ITEM_REF columns can reference another table; any other type is rejected here
		// rather than later when the reference is used.
		if (column.getType() != Type.ITEM_REF) {
			throw new IllegalArgumentException("column " + column
				+ " is not of type ITEM_REF");
		}
		this.table = table;
		this.column = column;
	}

	/**
	 * Gets the table containing the column referencing some table.
	 *
	 * @return the table
	 */
	public Table getTable() {
		return table;
	}

	/**
	 * Gets the column.
	 *
	 * @return the column
	 */
	public Column getColumn() {
		return column;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean equal = obj == this;
		// Two references are equal only when both the column and the referencing table are equal;
		// identity short-circuits the check.
		if (!equal && obj instanceof ColumnReference) {
			final ColumnReference cr = (ColumnReference) obj;
			equal = column.equals(cr.column) && table.equals(cr.table);
		}
		return equal;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Hashes on the column alone, which stays consistent with equals because equal references
		// always share an equal column.
		return column.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "column '" + column + "' of table '" + table.getName() + "'";
	}

}
