package at.ixdavan.bauinf.db.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces some often written code.
 * 
 */
public class IdQuery extends SelectQuery {
	
	private final IdCollector collector;

	/**
	 * Instantiates a new id query.
	 * 
	 * @param table
	 *            the table
	 */
	public IdQuery(final Table table) {
		super(table, table.getIdColumn());
		collector = new IdCollector(table.getIdColumn().toString());
	}

	/**
	 * Executes the query and collects the IDs.
	 * 
	 * @return the list of IDs matching the criteria
	 * @see SelectQuery#executeWithHandler(RowVisitor)
	 */
	public List<Integer> loadIds() {		
		// A fresh collector per call keeps IDs from earlier calls out of the result.
		final IdCollector collector = new IdCollector(this.collector.getColumn());
		// A failed execution yields an empty list rather than null.
		return super.executeWithHandler(collector) ? collector
			.getIds()
			: new ArrayList<Integer>();
	}

	/**
	 * Finds IDs in a table.
	 * 
	 * @param table
	 *            the table
	 * @return the list
	 * @see IdQuery#findIdsByCount(Table, int, Column, Object, Column, Object,
	 *      Column, Object)
	 */
	public static List<Integer> findIds(final Table table) {
		return findIdsByCount(table, 0, null, null, null, null, null, null);
	}

	/**
	 * Finds IDs in a table with 1 restriction.
	 * 
	 * @param table
	 *            the table
	 * @param reftype
	 *            the column
	 * @param objectId
	 *            the value
	 * @return the list
	 * @see IdQuery#findIdsByCount(Table, int, Column, Object, Column, Object,
	 *      Column, Object)
	 */
	public static List<Integer> findIds(final Table table, final Column reftype,
		final Object objectId) {
		return findIdsByCount(table, 1, reftype, objectId, null, null, null, null);
	}

	/**
	 * Finds IDs in a table with 2 restrictions.
	 * 
	 * @param table
	 *            the table
	 * @param reftype
	 *            the column1
	 * @param objectId
	 *            the value1
	 * @param simpleAttributes
	 *            the column2
	 * @param attribute
	 *            the value2
	 * @return the list
	 * @see IdQuery#findIdsByCount(Table, int, Column, Object, Column, Object,
	 *      Column, Object)
	 */
	public static List<Integer> findIds(final Table table, final Column reftype,
		final Object objectId, final Column simpleAttributes,
		final Object attribute) {
		return findIdsByCount(table, 2, reftype, objectId, simpleAttributes,
			attribute, null, null);
	}

	/**
	 * Finds IDs in a table with 3 restrictions.
	 * 
	 * @param table
	 *            the table
	 * @param reftype
	 *            the column1
	 * @param objectId
	 *            the value1
	 * @param relationType
	 *            the column2
	 * @param relation
	 *            the value2
	 * @param direction
	 *            the column3
	 * @param outgoing
	 *            the value3
	 * @return the list
	 * @see IdQuery#findIdsByCount(Table, int, Column, Object, Column, Object,
	 *      Column, Object)
	 */
	public static List<Integer> findIds(final Table table, final Column reftype,
		final Object objectId, final Column relationType,
		final Object relation, final Column direction, final Object outgoing) {
		return findIdsByCount(table, 3, reftype, objectId, relationType, relation,
			direction, outgoing);
	}

	/**
	 * Finds the IDs from a table.
	 * 
	 * @param table
	 *            the table
	 * @param n
	 *            the number of restrictions (0-3)
	 * @param col1
	 *            the column in the first restriction
	 * @param arg1
	 *            the value for the first restriction
	 * @param col2
	 *            the column in the second restriction
	 * @param arg2
	 *            the value for the second restriction
	 * @param col3
	 *            the column in the third restriction
	 * @param arg3
	 *            the value for the third restriction
	 * @return the list
	 * @see SelectQuery#addRestriction(Column, Object)
	 */
	private static List<Integer> findIdsByCount(final Table table, final int n,
		final Column col1, final Object arg1, final Column col2,
		final Object arg2, final Column col3, final Object arg3) {
		final IdQuery q = new IdQuery(table);
		// The cases fall through on purpose: n = 3 adds restrictions 3, 2 and 1, n = 2 adds 2 and
		// 1, and so on.
		switch (n) {
		case 3:
			q.addRestriction(col3, arg3);
		case 2:
			q.addRestriction(col2, arg2);
		case 1:
			// Restrictions are kept in a map, so passing the same column twice keeps only the
			// value given first here, that is the highest-numbered one.
			q.addRestriction(col1, arg1);
		case 0:
			break;
		default:
			throw new IllegalArgumentException(
				"number of restrictions allowed: [0, 3], passed: " + n);
		}
		// Uses the query's own collector, which is safe since each call builds a new query.
		return q.executeWithHandler(q.collector) ? q.collector
			.getIds() : new ArrayList<Integer>();
	}

}
