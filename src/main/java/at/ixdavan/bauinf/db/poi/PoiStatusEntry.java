/*
 * Maps rows of poi_state_timetable, each tying a POI to a status type over a start and end date,
 * to objects kept in a static cache keyed by row id. Lookups go through findById, which returns
 * the cached object or calls loadById to read the row, resolve its POI and status type through
 * their own finders, and cache the result. save writes the fields through RecordSaver, takes the
 * id it returns and caches this object. delete removes the row and the cache entry, then clears
 * the id.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PoiStatusEntry extends DatabaseObject implements PoiRelatedItem {

	private static final Logger logger = Logger.getLogger(PoiStatusEntry.class);

	public static final Table table = new Table("poi_state_timetable",
			"poi_state_timetable_id_seq", PoiStatusEntry.Column.values(), PoiStatusEntry.Column.ID);

	/**
	 * Shared by all lookups, so a given row id maps to one object. Entries built with the public
	 * constructor enter it only once save has assigned an id.
	 */
	private static final Map<Integer, PoiStatusEntry> instances = CadmsDB
			.<Integer, PoiStatusEntry> createCache();

	private POI poi = null;
	private PoiStatusType type = null;
	private Date start = null;
	private Date end = null;
	/**
	 * Null until save sets it, and set back to null by delete. A null id is what makes delete skip
	 * the database.
	 */
	private Integer entryId;

	/**
	 * Used only by loadById, with the id of an existing row. The public constructor passes null
	 * instead, for an entry not yet saved.
	 */
	private PoiStatusEntry(final Integer entryId, final POI poi,
			final PoiStatusType type, final Date start, final Date end) {
		this.entryId = entryId;
		this.poi = poi;
		this.type = type;
		this.start = start;
		this.end = end;
	}

	public PoiStatusEntry(final POI poi, final PoiStatusType type,
                          final Date start, final Date end) {
		this(null, poi, type, start, end);
	}

	@Override
	public Integer getId() {
		return entryId;
	}

	@Override
	public Table getTable() {
		return table;
	}

	@Override
	public void setPoi(final POI poi) {
		PoiRelatedItem.ImmutablePoiException.checkSamePoi(poi, this);
		this.poi = poi;
	}

	@Override
	public POI getPoi() {
		return poi;
	}

	public void setStart(final Date start) {
		this.start = start;
	}

	public Date getStart() {
		return start;
	}

	public void setEnd(final Date end) {
		this.end = end;
	}

	public Date getEnd() {
		return end;
	}

	public void setType(final PoiStatusType type) {
		this.type = type;
	}

	public PoiStatusType getType() {
		return type;
	}

	/**
	 * Queries only the ids of the POI's rows and resolves each through findById, so rows already
	 * cached reuse their object. The result is empty when the POI has no rows. poi must be
	 * non-null, since its id is read both for the query and for the log message. An SQLException
	 * is logged and rethrown as SqlLoadingException, and the statement and result set are closed
	 * in the finally block either way.
	 */
	public static synchronized List<PoiStatusEntry> loadEntriesForPoi(
			final POI poi) {
		ResultSet resultSet = null;
		final List<PoiStatusEntry> entries = new ArrayList<PoiStatusEntry>();

		PreparedStatement stmt = null;
		try {
			stmt = CadmsDB
					.getInstance().prepare(
							"SELECT id FROM poi_state_timetable "
									+ "WHERE poi_id = ?");
			stmt.setInt(1, poi.getId());
			resultSet = stmt.executeQuery();
			while (resultSet.next()) {
				entries.add(findById(resultSet.getInt("id"), poi));
			}
		} catch (SQLException e) {
			logger.error("could not get PoiStatusEntry instances for POI with id="
					+ poi.getId(), e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQuietly(resultSet, stmt);
		}

		return entries;
	}

	/**
	 * Repeated calls with the same id return the same object once it is cached. The result is null
	 * when no row has the id, and such an id is queried again on every call.
	 */
	public static synchronized PoiStatusEntry findById(final int id,
			final POI poi) {
		PoiStatusEntry se = null;

		se = instances.get(id);

		if (se == null) {
			se = loadById(id);
		}
		return se;
	}

	/**
	 * Reads at most one row. If there is none, it returns null and caches nothing. The POI and
	 * status type are looked up through their own findById methods, which may run further queries.
	 */
	private static synchronized PoiStatusEntry loadById(final int id) {
		PreparedStatement stmt = null;
		ResultSet resultSet = null;
		PoiStatusEntry entry = null;
		try {
			stmt = CadmsDB
					.getInstance()
					.prepare(
							"SELECT poi_id, state_id, start, end "
									+ "FROM poi_state_timetable WHERE id = ?");
			stmt.setInt(1, id);
			resultSet = stmt.executeQuery();
			if (resultSet.next()) {
				final POI poi = POI.findById(resultSet.getInt("poi_id"));
				final PoiStatusType type = PoiStatusType.findById(resultSet
						.getInt("state_id"));
				final Date start = CadmsDB.toDate(resultSet
						.getTimestamp("start"));
				final Date end = CadmsDB.toDate(resultSet.getTimestamp("end"));

				entry = new PoiStatusEntry(id, poi, type, start, end);

				// Caching here is what lets later findById calls return this same object instead
				// of querying again.
				instances.put(entry.getId(), entry);

			}

		} catch (SQLException e) {
			logger.error("could not load instance id=" + id, e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQuietly(resultSet, stmt);
		}

		return entry;
	}

	@Override
	public synchronized boolean save() {
		final RecordSaver saver = new RecordSaver(this);
		saver.setValue(PoiStatusEntry.Column.POI_ID, poi);
		saver.setValue(PoiStatusEntry.Column.STATE_ID, type);
		saver.setValue(PoiStatusEntry.Column.START, CadmsDB.toTimestamp(start));
		saver.setValue(PoiStatusEntry.Column.END, CadmsDB.toTimestamp(end));

		entryId = saver.saveWithColumns(PoiStatusEntry.Column.POI_ID, PoiStatusEntry.Column.STATE_ID);

		// After this, findById(entryId) returns this object without a query.
		instances.put(entryId, this);
		return true;
	}

	@Override
	public synchronized boolean delete() {
		boolean isDeleted = false;
		if (entryId != null) {
			RecordDeleter.deleteItem(this);
			instances.remove(entryId);
			// Clearing the id makes a second delete return false.
			entryId = null;
			isDeleted = true;
		}
		return isDeleted;
	}

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        POI_ID(Type.ITEM_REF),
        STATE_ID(Type.ITEM_REF),
        START(Type.TIMESTAMP),
        END(Type.TIMESTAMP);

        private final Type type;

        private Column(final Type type) {
            this.type = type;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public Table getTable() {
            return null;
        }
    }
}
