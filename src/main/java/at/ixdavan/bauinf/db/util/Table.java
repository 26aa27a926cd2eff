package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.util.Column.Type;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Contains information about a table
 * 
 */
public class Table {

	private final Set<ColumnReference> references = new HashSet<ColumnReference>();

	private final String name;

	private final String title;

	private final Column[] columns;

	private final Column idColumn;

	/**
	 * Instantiates a new table.
	 *
	 * @param name
	 *            the name (SQL name)
	 * @param title
	 *            the title (type label)
	 * @param columns
	 *            the columns
	 * @param idColumn
	 *            the ID column
	 */
	public Table(final String name, final String title, final Column[] columns,
		final Column idColumn) {
		assert name != null && title != null && columns != null
			&& columns.length > 0 && idColumn != null;
		assert idColumn.getType() == Type.INTEGER;
		this.name = name;
		this.title = title;
		this.columns = columns;
		this.idColumn = idColumn;
		// Every column that points to another table registers this table as a referencing table
		// there, so constructing tables has side effects on the tables they reference.
		for (final Column c : columns) {
			final Table t = c.getTable();
			if (t != null) {
				t.addReference(this, c);
			}
		}
	}

	/**
	 * Instantiates a new table that also references itself.
	 *
	 * @param name
	 *            the name
	 * @param title
	 *            the title
	 * @param columns
	 *            the columns
	 * @param idColumn
	 *            the id column
	 * @param reftype
	 *            the column of this table referencing this table
	 */
	public Table(final String name, final String title, final Column[] columns,
		final Column idColumn, final Column reftype) {
		this(name, title, columns, idColumn);
		// Registers the given column as a reference of this table to itself; the column must be
		// ITEM_REF or ColumnReference throws.
		addReference(this, reftype);
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Gets the columns.
	 *
	 * @return the columns
	 */
	public Column[] getColumns() {
		return columns;
	}

	/**
	 * Gets the id column.
	 *
	 * @return the id column
	 */
	public Column getIdColumn() {
		return idColumn;
	}

	/**
	 * Adds the reference.
	 *
	 * @param t
	 *            the referencing table
	 * @param c
	 *            the referencing column
	 */
	private void addReference(final Table t, final Column c) {
		final ColumnReference cr = new ColumnReference(t, c);
		references.add(cr);
	}

	/**
	 * Gets the set of references to other tables.
	 * 
	 * @return the references
	 */
	public Set<ColumnReference> getReferences() {
		// Returns the live set, which grows as later tables referencing this one are built.
		return references;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean eq = obj == this;
		if (!eq && obj instanceof Table) {
			final Table t = (Table) obj;
			eq = idColumn.equals(t.idColumn) && name.equals(t.name);
			eq = eq && title.equals(t.title);
			// Columns must match in the same order.
			eq = eq && Arrays.equals(columns, t.columns);
		}
		return eq;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Hashes on the ID column only, consistent with equals since equal tables share an equal
		// ID column.
		return idColumn.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return name;
	}

}
