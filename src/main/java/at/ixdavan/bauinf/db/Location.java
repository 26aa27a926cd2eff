/*
 * Models one row of the location table: its label, type, audit stamps and an optional local
 * origin. It also carries in-memory pictures, maps, parent and child ids, and timestamp lists.
 * getById reads the shared cache first and on a miss calls loadFromDatabase, which builds the
 * instance and caches it. save stamps the audit fields, writes the row through RecordSaver and
 * caches the instance under its id. delete removes the row through RecordDeleter, drops the cache
 * entry and clears the id. The static lookups are synchronized on the class, so cache reads and
 * fills from loadAll, getById and loadFromDatabase do not interleave.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import at.ixdavan.bauinf.db.poi.DatabaseItem;
import at.ixdavan.bauinf.db.util.IdQuery;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.ResultSetReader;
import at.ixdavan.bauinf.db.util.Table;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.utils.UtmCoordinate;

import org.apache.log4j.Logger;
import at.ixdavan.bauinf.db.util.Column;

public class Location implements DatabaseItem, Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(Location.class);

	/**
	 * Describes the location table with every Column constant and ID as its key; loadAll queries
	 * ids through it and getTable hands it out.
	 */
	public static final Table locationTable = new Table(
			"location",
			"location_id_seq",
			Location.Column.values(),
			Location.Column.ID);

	/**
	 * Process-wide cache keyed by locationId; save and loadFromDatabase fill it and delete
	 * removes the entry, so getById normally returns one shared instance per id.
	 */
	private static final Map<Integer, Location> locationCache = CadmsDB.createCache();

	private String label = null;
	private String description = null;
	private String type = null;
	/**
	 * loadFromDatabase fills typeId with the LocationType ordinal and type with that constant's
	 * label, so the two stay consistent for loaded rows.
	 */
	private Integer typeId = null;
	private Integer locationId = null;
	private Date created = null;
	private UUID createdFrom = null;
	private Date modified = null;
	private UUID modifiedFrom = null;
	private Double localOriginLatitude = null;
	private Double localOriginLongitude = null;
	/**
	 * Pictures are keyed by picturesId and maps by mapId. addPictures and addMaps overwrite an
	 * entry with the same id, while addPicture and addMap keep the first one.
	 */
	private HashMap<Integer, PictureInfo> pictures = new HashMap<Integer, PictureInfo>();
	private HashMap<Integer, MapInfo> maps = new HashMap<Integer, MapInfo>();
	/**
	 * parentList and parentTimestampList are filled by separate calls. getParentTimestamp reads
	 * index 0 of the timestamps after checking only parentList, so both lists must be kept in
	 * step.
	 */
	private ArrayList<Integer> parentList = new ArrayList<Integer>();
	private ArrayList<Location> parentListLocation = new ArrayList<Location>();
	private ArrayList<Integer> childList = new ArrayList<Integer>();
	private ArrayList<Date> parentTimestampList = new ArrayList<Date>();
	private ArrayList<Date> childrenTimestampList = new ArrayList<Date>();
	/**
	 * Set together by setLocationIntersectionDates; save does not write these three dates.
	 */
	private Date locationIntersectionCreated = null;
	private Date locationIntersectionModified = null;
	private Date locationIntersectionDeleted = null;

	public Location() {

	}

	public Location(
			Integer locationId,
			String label,
			String description,
			Integer i,
			String type,
			Date created,
			UUID createdFrom,
			Date modified,
			UUID modifiedFrom,
			Double latitude,
			Double longitude) {
		// Latitude and longitude are both given or both null; getLocalOrigin and save rely on the
		// pair being complete.
		assert latitude == null && longitude == null || latitude != null && longitude != null;
		this.label = label;
		this.description = description;
		this.locationId = locationId;
		this.typeId = i;
		this.type = type;
		this.created = created;
		this.createdFrom = createdFrom;
		this.modified = modified;
		this.modifiedFrom = modifiedFrom;
		localOriginLatitude = latitude;
		localOriginLongitude = longitude;
	}

	public Location(
			Integer locationId,
			String label,
			String description,
			Integer i,
			String type,
			Date created,
			UUID createdFrom,
			Date modified,
			UUID modifiedFrom) {
		this(locationId, label, description, i, type, created, createdFrom, modified, modifiedFrom, null, null);
	}

	/**
	 * An unsaved location equals only itself. Saved ones compare by id, so a cached instance and a
	 * separately built copy with the same id are equal.
	 */
	@Override public boolean equals(Object obj) {
		boolean eq = this == obj;
		if (!eq && obj instanceof Location) {
			Location l = (Location) obj;
			if (locationId != null) {
				eq = locationId.equals(l.locationId);
			}
		}
		return eq;
	}

	/**
	 * Falls back to identity hash while unsaved, so the hash changes when save assigns an id;
	 * don't keep an unsaved instance in a hash set across its first save.
	 */
	@Override public int hashCode() {
		return locationId != null ? locationId.hashCode() : super.hashCode();
	}

	@Override public Integer getId() {
		return locationId;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public Date getCreated() {
		return created;
	}

	public UUID getCreatedFrom() {
		return createdFrom;
	}

	public Date getModified() {
		// Falls back to created, so a location that was never modified reports its creation time.
		return modified == null ? created : modified;
	}

	public UUID getModifiedFrom() {
		return modifiedFrom;
	}

	public String getType() {
		return type;
	}

	public Integer getTypeId() {
		return typeId;
	}

	/**
	 * Returns null while no origin is set; a latitude alone is taken to mean the longitude is set
	 * too.
	 */
	public UtmCoordinate getLocalOrigin() {
		UtmCoordinate val = null;
		if (localOriginLatitude != null) {
			assert localOriginLongitude != null;
			val = new UtmCoordinate(localOriginLatitude, localOriginLongitude);
		}
		return val;
	}

	public CoordinateTransform getLocalOriginPoint() {
		final UtmCoordinate localOrigin = getLocalOrigin();
		// A missing origin gives null here instead of a transform.
		return localOrigin != null ? CoordinateTransform.fromZone(localOrigin) : null;
	}

	/**
	 * The origin may be set once. Setting the same coordinates again is allowed, but any other
	 * value throws. For example, after (48.2, 16.4), setting (48.2, 16.4) passes and (48.3, 16.4)
	 * throws. A null origin fails on getLatitude.
	 */
	public void setLocalOrigin(UtmCoordinate origin) {
		if (localOriginLatitude != null && (!localOriginLatitude.equals(origin.getLatitude()) ||
				!localOriginLongitude.equals(origin.getLongitude()))) {
			throw new RuntimeException("origin can only be set once");
		} else {
			localOriginLatitude = origin.getLatitude();
			localOriginLongitude = origin.getLongitude();
		}
	}

	/**
	 * Returns the live values view of the map, so later additions show through it.
	 */
	public Collection<PictureInfo> getPictures() {
		return pictures.values();
	}

	protected HashMap<Integer, PictureInfo> getPictureMap() {
		return pictures;
	}

	public void addPictures(ArrayList<PictureInfo> pil) {
		for (final PictureInfo pi : pil) {
			pictures.put(pi.getPicturesId(), pi);
		}
	}

	protected void addPicture(PictureInfo pic) {
		if (!pictures.containsKey(pic.getPicturesId())) {
			pictures.put(pic.getPicturesId(), pic);
		}
	}

	public Collection<MapInfo> getMaps() {
		return maps.values();
	}

	protected HashMap<Integer, MapInfo> getMapMap() {
		return maps;
	}

	public void addMaps(ArrayList<MapInfo> mil) {
		for (final MapInfo mi : mil) {
			maps.put(mi.getMapId(), mi);
		}
	}

	protected void addMap(MapInfo map) {
		if (!maps.containsKey(map.getMapId())) {
			maps.put(map.getMapId(), map);
		}
	}

	public void setLocationId(Integer newid) {
		locationId = newid;
	}

	public void setLabel(String s) {
		label = s;
	}

	public void setDescription(String s) {
		description = s;
	}

	public void setType(String s) {
		type = s;
	}

	public void setTypeId(Integer i) {
		typeId = i;
	}

	/**
	 * Hands out the internal list itself; changes made by callers alter this location's state.
	 */
	public ArrayList<Integer> getParentList() {
		return parentList;
	}

	protected ArrayList<Location> getParentListLocation() {
		return parentListLocation;
	}

	public ArrayList<Integer> getChildList() {
		return childList;
	}

	public void addParent(Integer id) {
		parentList.add(id);
	}

	public void addParentLocation(Location l) {
		parentListLocation.add(l);
	}

	protected void addParentTimestamp(Date t) {
		parentTimestampList.add(t);
	}

	/**
	 * Stores the given list by reference without copying it.
	 */
	protected void setParentList(ArrayList<Integer> parentList) {
		this.parentList = parentList;
	}

	protected void setParentListLocation(ArrayList<Location> parentListLocation) {
		this.parentListLocation = parentListLocation;
	}

	protected void setParentTimestampList(ArrayList<Date> parentTimestampList) {
		this.parentTimestampList = parentTimestampList;
	}

	protected void addChild(Integer id) {
		childList.add(id);
	}

	protected void addChildTimestamp(Date t) {
		childrenTimestampList.add(t);
	}

	protected void setChildrenTimestampList(ArrayList<Date> childrenTimestampList) {
		this.childrenTimestampList = childrenTimestampList;
	}

	protected void setChildList(ArrayList<Integer> childList) {
		this.childList = childList;
	}

	/**
	 * The first entry of parentList counts as the parent; with no parents the result is null.
	 */
	public Integer getParent() {
		Integer id = null;
		if (!parentList.isEmpty()) {
			id = parentList.get(0);
		}
		return id;
	}

	/**
	 * Pairs with getParent. If parentList has entries but parentTimestampList is empty, get(0)
	 * throws IndexOutOfBoundsException.
	 */
	protected Date getParentTimestamp() {
		Date t = null;
		if (!parentList.isEmpty()) {
			t = parentTimestampList.get(0);
		}
		return t;
	}

	protected ArrayList<Date> getParentTimestampList() {
		return parentTimestampList;
	}

	protected ArrayList<Date> getChildrenTimestampList() {
		return childrenTimestampList;
	}

	protected void setLocationIntersectionDates(Date created, Date modified, Date deleted) {
		locationIntersectionCreated = created;
		locationIntersectionModified = modified;
		locationIntersectionDeleted = deleted;
	}

	protected Date getLocationIntersectionCreated() {
		return locationIntersectionCreated;
	}

	protected Date getLocationIntersectionModified() {
		return locationIntersectionModified;
	}

	protected Date getLocationIntersectionDeleted() {
		return locationIntersectionDeleted;
	}

	/**
	 * Fetches ids filtered on the DELETED column and resolves each through getById. Cached ids
	 * reuse their shared instance, and the rest are loaded and cached on the way.
	 */
	public static synchronized List<Location> loadAll() {
		List<Location> locations = new ArrayList<Location>();
		List<Integer> ids = IdQuery.findIds(locationTable, Location.Column.DELETED, null);
		for (Integer id : ids) {
			Location loc = getById(id);
			locations.add(loc);
		}

		return locations;
	}

	/**
	 * A cache hit returns the shared instance without touching the database. A miss loads the row,
	 * and the result is null when no undeleted row has that id.
	 */
	public static synchronized Location getById(int locationId) {
		final Location location = locationCache.get(locationId);
		return location == null ? loadFromDatabase(locationId) : location;
	}

	/**
	 * On the first save only created is stamped; each later save stamps modified and modifiedFrom
	 * with the current identity. createdFrom keeps its first value. The result is true when a new
	 * id was assigned or RecordSaver returned the known id, and false when it returned a different
	 * one. For example, a location with id 7 gets true if rs.save yields 7.
	 */
	@Override public synchronized boolean save() {
		boolean eq;
		Date now = new Date();
		UUID identityId = CadmsDB.getInstance().getIdentityId();
		if (this.created == null) {
			this.created = now;
		} else {
			this.modified = now;
			this.modifiedFrom = identityId;
		}

		this.createdFrom = this.createdFrom != null ? this.createdFrom : identityId;

		RecordSaver rs = new RecordSaver(this);
		rs.setValue(Location.Column.LABEL, this.label);
		rs.setValue(Location.Column.TYPE_ID, this.typeId);
		rs.setValue(Location.Column.DESCRIPTION, this.description);
		rs.setValue(Location.Column.CREATED, this.created);
		rs.setValue(Location.Column.CREATED_FROM, this.createdFrom);
		rs.setValue(Location.Column.MODIFIED, this.modified);
		rs.setValue(Location.Column.MODIFIED_FROM, this.modifiedFrom);
		// The origin columns are given to the saver only when both coordinates are present.
		if (localOriginLatitude != null && localOriginLongitude != null) {
			rs.setValue(Location.Column.LOCAL_ORIGIN_LATITUDE, localOriginLatitude);
			rs.setValue(Location.Column.LOCAL_ORIGIN_LONGITUDE, localOriginLongitude);
		}

		Integer id = rs.save();
		if (this.locationId != null) {
			eq = this.locationId.equals(id);
		} else {
			this.locationId = id;
			eq = true;
		}

		// The instance is cached under its own id after every save, so getById afterwards returns
		// this very object.
		locationCache.put(this.locationId, this);
		return eq;
	}

	/**
	 * Only a successful RecordDeleter call touches the cache; on failure the id and cache entry
	 * stay as they were.
	 */
	@Override public synchronized boolean delete() {
		// Deleting an unsaved location succeeds trivially. After a real delete the id is cleared,
		// so a later save stores it as a new row.
		boolean success = this.locationId == null;
		if (!success) {
			success = RecordDeleter.deleteItem(this);
			if (success) {
				locationCache.remove(this.locationId);
				this.locationId = null;
			}
		}

		return success;
	}

	@Override public Table getTable() {
		return locationTable;
	}

	/**
	 * Rows with a deleted timestamp are excluded by the query, so a deleted or unknown id yields
	 * null and nothing is cached.
	 */
	private static synchronized Location loadFromDatabase(int id) {
		Location loc = null;
		ResultSet result = null;
		PreparedStatement stmt = null;

		try {
			stmt = CadmsDB.getInstance().prepare(
					"SELECT label, type_id, description, created_from, created, modified_from, modified, " +
					"local_origin_latitude, local_origin_longitude " +
					"FROM location WHERE deleted IS NULL AND id = ?");
			stmt.setInt(1, id);
			result = stmt.executeQuery();

			if (result.next()) {
				String label = result.getString("label");
				// JDBC getInt returns 0 for SQL NULL, which maps to REGION. An ordinal with no
				// constant makes fromDatabaseId throw IllegalArgumentException.
				Location.LocationType lt = Location.LocationType.fromDatabaseId(result.getInt("type_id"));
				String description = result.getString("description");
				Date created = CadmsDB.toDate(result.getTimestamp("created"));
				// created_from is required: UUID.fromString throws on null, whereas modified_from
				// below is optional.
				UUID createdFrom = UUID.fromString(result.getString("created_from"));
				Date modified = CadmsDB.toDate(result.getTimestamp("modified"));
				String modifiedFromStr = result.getString("modified_from");
				UUID modifiedFrom = modifiedFromStr != null ? UUID.fromString(modifiedFromStr) : null;
				final Double latitude = ResultSetReader.getDouble(result, "local_origin_latitude");
				final Double longitude = ResultSetReader.getDouble(result, "local_origin_longitude");
				// typeId gets the ordinal and type the display label of the decoded constant.
				loc = new Location(
						id,
						label,
						description,
						lt.ordinal(),
						lt.toString(),
						created,
						createdFrom,
						modified,
						modifiedFrom,
						latitude,
						longitude
				);
				locationCache.put(loc.getId(), loc);
			}

			// With assertions on, a second row for the same id fails here.
			assert !result.next();
		} catch (SQLException e) {
			logger.error("could load POI instance(s)", e);
			// SQLException is logged and rethrown unchecked as SqlLoadingException.
			throw new SqlLoadingException(e);
		} finally {
			// Result set and statement are closed in every path, including the exception path.
			CadmsDB.getInstance().closeQuietly(result, stmt);
		}
		return loc;
	}

	/**
	 * The database id is the ordinal, so reordering or inserting constants changes what stored
	 * type_id values mean; for example, FLOOR is stored as 2.
	 */
	public enum LocationType {
		REGION("Region"),
		BUILDING("Building"),
		FLOOR("Floor"),
		AREA("Area"),
		OTHER("Other");

		private final String label;

		private LocationType(String label) {
			this.label = label;
		}

		@Override public String toString() {
			return label;
		}

		public int getDatabaseId() {
			return ordinal();
		}

		/**
		 * Scans the constants linearly; any id outside 0 to 4 throws IllegalArgumentException.
		 */
		public static LocationType fromDatabaseId(int id) {
			for (LocationType ltype : values()) {
				if (ltype.ordinal() == id) {
					return ltype;
				}
			}
			throw new IllegalArgumentException("unknown database ID: " + id);
		}
	}

	/**
	 * Each constant names a location table column with its SQL type; getTable returns null for
	 * these columns.
	 */
	enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Column.Type.INTEGER),
		LABEL(Column.Type.VARCHAR),
		TYPE_ID(Column.Type.INTEGER),
		DESCRIPTION(Column.Type.VARCHAR),
		CREATED(Column.Type.TIMESTAMP),
		CREATED_FROM(Column.Type.UUID),
		MODIFIED(Column.Type.TIMESTAMP),
		MODIFIED_FROM(Column.Type.UUID),
		DELETED(Column.Type.TIMESTAMP),
		ACTIVE(Column.Type.BOOLEAN),
		LOCAL_ORIGIN_LATITUDE(Column.Type.DOUBLE),
		LOCAL_ORIGIN_LONGITUDE(Column.Type.DOUBLE);

		private final Column.Type type;

		private Column(Column.Type type) {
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
