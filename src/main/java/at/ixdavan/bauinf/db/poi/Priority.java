/*
 * Provides read-only access to the priorities in poi_priority, each with a label, a description
 * and a sorting number, cached by id. findById serves from the cache, or else takes the first of
 * the rows that loadById returns. getDefault and TYPE reach fixed ids through findById. Only
 * getDefault is synchronized. findById, loadById and loadAll are not, unlike their counterparts in
 * the status classes. save and delete never write.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.IdLoader;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import at.ixdavan.bauinf.db.util.Column;

public class Priority extends DatabaseObject {

	/**
	 * Row id used as the fallback priority; it equals the id of Priority.TYPE.STANDARD.
	 */
	private static final int DEFAULT_ID = 0;

	private static final Logger logger = Logger
			.getLogger(Priority.class);

	public static final Table table = new Table("poi_priority",
			"poi_priority_id_seq", Priority.Column.values(), Priority.Column.ID);

	private static final Map<Integer, Priority> instances = CadmsDB
			.<Integer, Priority> createCache();

	private String label = null;
	private String description = null;
	/**
	 * Never null for loaded instances, because loadById reads it with getInt. A SQL NULL there
	 * becomes 0.
	 */
	private Integer sorting = null;

	private final Integer id;

	private Priority(final Integer id, final String label, final String description, final Integer sorting) {
		this.id = id;
		this.label = label;
		this.description = description;
		this.sorting = sorting;
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public Table getTable() {
		return table;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}
	
	public Integer getSorting() {
		return sorting;
	}
	
	/**
	 * Resolves each id from IdLoader through findById, so cached priorities are reused. An id with
	 * no row adds a null element.
	 */
	public static List<Priority> loadAll() {
		 final List<Priority> poipriorities = new ArrayList<Priority>();
		 for (Integer i : IdLoader.loadIds(table)){
			 poipriorities.add(findById(i));
		 }
		 return poipriorities;
	 }
	
    public static synchronized Priority getDefault() {
        return findById(DEFAULT_ID);
    }


	/**
	 * An empty list from loadById gives null. Otherwise the first element is returned. For
	 * example, findById(2) on an empty cache runs the query, caches the row and returns it, and a
	 * second findById(2) comes from the cache.
	 */
	public static Priority findById(final int id) {
		
		Priority type = instances.get(id);
		if(type == null) {
			List<Priority> list = loadById(id);
			if(list.isEmpty()) {
				type = null;
			} else {
				type = list.get(0);
			}
		}
		return type;
	}

	
	/**
	 * Returns every row matching the id and caches each under that same id. With several rows, the
	 * cache ends up holding the last one, while findById returns the first. An SQLException is
	 * logged and rethrown as SqlLoadingException.
	 */
	private static List<Priority> loadById(final int id) {

		ResultSet resultSet = null;
		final List<Priority> priorityList = new ArrayList<Priority>();

		PreparedStatement stmt = null;
		try {
			stmt = CadmsDB
					.getInstance().prepare(
							"SELECT label, description, sorting "
						  + "FROM poi_priority WHERE id = ?");
			stmt.setInt(1, id);
			resultSet = stmt.executeQuery();

			while (resultSet.next()) {
				final String label = resultSet.getString("label");
				final String description = resultSet.getString("description");
				// getInt returns 0 for a SQL NULL, so a missing sorting value reads as 0.
				final int sorting = resultSet.getInt("sorting");
				
				final Priority type = new Priority(id, label, description, sorting);

				priorityList.add(type);
				
				instances.put(id, type);
			}

		} catch (SQLException e) {
			logger.error("could not load Priority" + " instance(s)", e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQuietly(resultSet, stmt);
		}

		return priorityList;
	}

	@Override
	public boolean save() {
		// The id comes from loadById's int argument and is never null, so this returns true
		// without writing anything.
		return (this.id != null);
	}
	@Override
	public boolean delete() {
		// Always false. Neither the row nor the cache entry is removed.
		return false;
	}
	

	enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Column.Type.INTEGER), LABEL(Column.Type.VARCHAR), DESCRIPTION(Column.Type.VARCHAR), SORTING(Column.Type.INTEGER);

		private final Column.Type type;

		Column(final Column.Type type) {
			this.type = type;
		}

		@Override
		public Column.Type getType() {
			return type;
		}

		@Override
		public Table getTable() {
			return null;
		}
	}

	/**
	 * STANDARD through HIGH map to ids 0 to 3. toPriority resolves through findById, so it returns
	 * null when no row has that id.
	 */
	public enum TYPE {
		STANDARD(0),
		LOW(1),
		MEDIUM(2),
		HIGH(3);

		private final int idInDatabase;

		TYPE(final int idInDatabase) {
			this.idInDatabase = idInDatabase;
		}

		public Priority toPriority() {
			return Priority.findById(idInDatabase);
		}
	}
}
