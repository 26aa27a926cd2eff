package at.ixdavan.bauinf.db.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects IDs from the ResultSet. The specified column is read as Integer.
 * If a row has a NULL value in that column, it is not added to the list
 * and only counted.
 * 
 */
public class IdCollector implements RowVisitor {
	
	private final List<Integer> ids = new ArrayList<Integer>();
	
	private int nullCount = 0;
	
	private final String column;
	
	/**
	 * Instantiates a new id row handler.
	 * 
	 * @param column the column containing the ID
	 */
	public IdCollector(final String column) {
		this.column = column;
	}
	
	public List<Integer> getIds() {
		return ids;
	}
	
	public int getNullCount() {
		return nullCount;
	}
	
	public String getColumn() {
		return column;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean visit(final ResultSet rs) throws SQLException {
		final Integer id = ResultSetReader.getInteger(rs, column);
		if (id != null) {
			ids.add(id);
		} else {
			nullCount++;
		}
		// Always returns true so every row is visited.
		return true;
	}

}
