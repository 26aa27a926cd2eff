/*
 * Maps rows of add_info_timetable, each linking an additional info to a start and an end date, to
 * objects that are cached per id. getById checks the instance map first and falls back to
 * loadById, which reads one row and registers the new object in that map. findByAdditionalInfo
 * gathers the ids for one additional info and resolves each through getById, so repeated lookups
 * share one instance. save writes the fields through RecordSaver and records the returned id, and
 * delete removes the row and the cache entry. The additional info is held either as an object or
 * as an id that is loaded on first access.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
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

/**
 * Additional Info during some time range.
 * 
 */

public class TimetableAddInfo extends DatabaseObject  {
	private static final Logger logger = Logger.getLogger(TimetableAddInfo.class);
	public static final Table table = new Table("add_info_timetable", "add_info_timetable_id_seq",
			TimetableAddInfo.Column.values(), TimetableAddInfo.Column.ID);

	// keep only one instance per ID
	private static final Map<Integer, TimetableAddInfo> instances = CadmsDB.createCache();

	private Date start =null;
	private Date end=null;
	
	/**
	 * elementId is the row id. It stays null until save assigns one, and delete sets it back to
	 * null.
	 */
	private Integer additionalInfoId = null, elementId;

	private AdditionalInfo additionalInfo;
	
	/**
	 * Creates an unsaved entry with no row id.
	 */
	public TimetableAddInfo(final AdditionalInfo addInfo, final Date start, final Date end) {
		super();
		this.additionalInfo = addInfo;
		this.start=start;
		this.end=end;
	}
	
	/**
	 * Only loadById calls this. The second argument is the add_info_id read from the row, and
	 * getAdditionalInfo turns it into an object when first needed.
	 */
	private TimetableAddInfo(final Integer element_id, final Integer day_schedule_id, final Date start,final Date end) {
		super();
		this.elementId = element_id;
		this.additionalInfoId = day_schedule_id;
		this.start=start;
		this.end=end;
	}
		
	/**
	 * @see DatabaseObject#getId()
	 */
	@Override
	public Integer getId() {
		return this.elementId;
	}

	/**
	 * @see DatabaseObject#getTable()
	 */
	@Override
	public Table getTable() {
		return table;
	}
	
	void setAdditionalInfo(AdditionalInfo daySchedule){
		this.additionalInfo=daySchedule;
	}

	/**
	 * Gets the additional info that this timetable is referred to
	 * @return The additional info of this timetable.
	 */
	public AdditionalInfo getAdditionalInfo() {
		// Once an object is held, the id is not read again, so a later setAdditionalInfo takes
		// precedence.
		if ( (additionalInfo == null )&& (additionalInfoId != null)) {
			additionalInfo = AdditionalInfo.findById(additionalInfoId);
		}
		return this.additionalInfo;
	}
	
	public void setStart(final Date start){
		this.start=start;
	}
	
	public Date getStart(){
		return this.start;
	}
	
	public void setEnd(final Date end){
		this.end=end;
	}
	
	public Date getEnd(){
		return this.end;
	}
	
	
	public static synchronized TimetableAddInfo getById(final int id) {
		
		TimetableAddInfo res = instances.get(id);
		if (res == null) {
			res = loadById(id);
		}
		return res;
	}
	
	private static synchronized TimetableAddInfo loadById(final int id) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		TimetableAddInfo res = null;
		try {
			stmt = CadmsDB.getInstance().prepare(
					"SELECT start, end, add_info_id FROM add_info_timetable WHERE id = ?");
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				final Date start = CadmsDB.toDate(rs.getTimestamp("start"));
				final Date end = CadmsDB.toDate(rs.getTimestamp("end"));
				final int additionalInfoId=rs.getInt("add_info_id");
				res = new TimetableAddInfo(id,additionalInfoId, start, end);
				// Registering the new object here makes later getById calls for the same id return
				// this instance without another query.
				instances.put(res.getId(),res);
				return res;
			}
		} catch (final SQLException e) {
			logger.error("could not load TimetableAddInfo instance id=" + id, e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQuietly(rs, stmt);
		}
		return res;
	}
	

	/**
	 * Gets the list of TimetableAddInfo instances for the specified Additional Info.
	 * 
	 * @param addInfo
	 *            The additionalInfo to search for.
	 * @return The list of TimetableAddInfo with specified additionalInfo. The result is not
	 *         null but may be empty.
	 */
	protected static synchronized List<TimetableAddInfo> findByAdditionalInfo(final AdditionalInfo addInfo) {
		ResultSet rs = null;
		final List<TimetableAddInfo> res = new ArrayList<TimetableAddInfo>();
		PreparedStatement st = null;
		try {
			st = CadmsDB.getInstance().prepare("SELECT id FROM add_info_timetable WHERE add_info_id = ?");
			// addInfo must already be saved, because its id is unboxed for setInt.
			st.setInt(1, addInfo.getId());
			rs = st.executeQuery();
			while (rs.next()) {
				// Resolving each id through getById reuses cached instances and loads only the
				// missing ones, one query per id.
				res.add(TimetableAddInfo.getById(Integer.valueOf(rs.getInt("id"))));
			}
		} catch (final SQLException e) {
			logger.error("could not load TimetableAddInfo instance for AdditionalInfo with id=" + addInfo.getId(), e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQuietly(rs, st);
		}
		return res;
	}

	@Override
	public synchronized boolean save() {
		final RecordSaver rs = new RecordSaver(this);
		rs.setValue(TimetableAddInfo.Column.ADD_INFO_ID, this.getAdditionalInfo());
		rs.setValue(TimetableAddInfo.Column.START,this.start);
		rs.setValue(TimetableAddInfo.Column.END,this.end);
		// The id returned by RecordSaver becomes both this object's id and its cache key. The
		// method returns true whatever happens here.
		this.elementId = rs.save();
		instances.put(this.elementId, this);
		return true;
	}

	@Override
	public synchronized boolean delete() {
		boolean res = false;
		// An entry with no id was never saved, so nothing is deleted and the result is false.
		if (elementId != null) {
			res = RecordDeleter.deleteItem(this);
			// The cache entry and the id are cleared even when deleteItem reports false.
			instances.remove(this.elementId);
			this.elementId = null;
		}
		return res;
	}

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        ADD_INFO_ID(Type.ITEM_REF),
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
