/*
 * Provides read-only access to the status types in poi_states, each a label and a description,
 * cached by id. findById serves from the cache or loads the row. loadAll resolves every id that
 * IdLoader returns for the table, and TYPE maps fixed constants to database ids. Neither save nor
 * delete writes anything.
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

public class PoiStatusType extends DatabaseObject {

	private static final Logger logger = Logger
			.getLogger(PoiStatusType.class);

	public static final Table table = new Table("poi_states",
			"poi_states_id_seq", PoiStatusType.Column.values(), PoiStatusType.Column.ID);

	/**
	 * Filled only by loadById and read by findById. The static methods are synchronized on the
	 * class.
	 */
	private static final Map<Integer, PoiStatusType> instances = CadmsDB
			.<Integer, PoiStatusType> createCache();

	private String label = null;
	private String description = null;

	private final Integer id;

	private PoiStatusType(final Integer id, final String label,
                          final String description) {
		this.id = id;
		this.label = label;
		this.description = description;
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public Table getTable() {
		return table;
	}

	@Override
	public boolean save() {
		// Instances are created only in loadById, with a boxed int id that is never null, so this
		// returns true without writing anything.
		return id != null;
	}

	@Override
	public boolean delete() {
		return false;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns null when no row has the id. Nothing is cached in that case, so each later call
	 * queries again.
	 */
	public static synchronized PoiStatusType findById(final int id) {

		PoiStatusType type = instances.get(id);

		if (type == null) {
			type = loadById(id);
		}

		return type;
	}

	private static synchronized PoiStatusType loadById(final int id) {
		PoiStatusType type = null;

		PreparedStatement stmt = null;
		ResultSet resultSet = null;
		try {
			stmt = CadmsDB
					.getInstance().prepare(
							"SELECT label, description FROM poi_states "
							+ "WHERE id = ?");
			stmt.setInt(1, id);
			resultSet = stmt.executeQuery();

			// A loop rather than a single check. If several rows matched, each would replace the
			// previous one in the cache and the last would be returned. No rows leaves type null.
			while (resultSet.next()) {
				final String label = resultSet.getString("label");
				final String description = resultSet.getString("description");

				type = new PoiStatusType(id, label, description);

				instances.put(id, type);
			}

		} catch (SQLException e) {
			logger.error("could not load PoiStatusType" + " instance id=" + id,
					e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQuietly(resultSet, stmt);
		}

		return type;
	}
	
	/**
	 * Goes through findById for each id, so cached objects are reused. An id without a row would
	 * add a null element.
	 */
	public static synchronized List<PoiStatusType> loadAll() {
		 final List<PoiStatusType> poitypes = new ArrayList<PoiStatusType>();
		 for (Integer i : IdLoader.loadIds(table)){
			 poitypes.add(findById(i));
		 }
		 return poitypes;
	 }

	/**
	 * ACTIVE maps to row id 0 and INACTIVE to row id 1. toPoiStatusType resolves through findById,
	 * so it uses the cache after the first call and returns null if the row is missing.
	 */
	public enum TYPE {
		ACTIVE(0),
		INACTIVE(1);

		private final int idInDatabase;

		TYPE(final int idInDatabase) {
			this.idInDatabase = idInDatabase;
		}

		public PoiStatusType toPoiStatusType() {
			return PoiStatusType.findById(idInDatabase);
		}
	}

	enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Column.Type.INTEGER), LABEL(Column.Type.VARCHAR), DESCRIPTION(Column.Type.VARCHAR);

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
}
