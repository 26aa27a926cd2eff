/*
 * Holds one map's metadata and its versions (DbMap) keyed by version id, plus the locations linked
 * to it. Versions that have no id yet get negative keys below every existing one. getLatestMap
 * instead chooses by the version number each DbMap reports.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MapInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String label = null;
	private String description = null;
	private Date created = null;
	private UUID createdFrom = null;
	private Date modified = null;
	private UUID modifiedFrom = null;
	private Date deleted = null;
	/**
	 * Keys are map version ids; unsaved versions added through addMap get negative keys.
	 */
	private HashMap<Integer, DbMap> mapVersion = new HashMap<Integer, DbMap>();
	private ArrayList<Location> locationList = new ArrayList<Location>();
	private Integer syncMapId;
	private final Integer mapId;

	protected MapInfo(Integer mapId,
					  String label,
					  String description,
					  Date created,
					  UUID createdFrom,
					  Date modified,
					  UUID modifiedFrom,
					  Date deleted) {
		this.label = label;
		this.description = description;
		this.mapId = mapId;
		this.created = created;
		this.createdFrom = createdFrom;
		this.modified = modified;
		this.modifiedFrom = modifiedFrom;
		this.deleted = deleted;
	}

	/**
	 * created starts at the epoch, so getModified returns that epoch date instead of null.
	 */
	public MapInfo() {
		this(null, null, null, new Date(0), null, null, null, null);
	}

	public MapInfo(String label, String description) {
		this(null, label, description, null, null, null, null, null);
	}

	public void setLabel(String l) {
		label = l;
	}

	public void setDescription(String d) {
		description = d;
	}

	protected void setModified(Date modified) {
		this.modified = modified;
	}

	public Date getCreated() {
		return created;
	}

	public UUID getCreatedFrom() {
		return createdFrom;
	}

	public Date getModified() {
		return modified == null ? created : modified;
	}

	public UUID getModifiedFrom() {
		return modifiedFrom;
	}

	protected void setDeleted(Date deleted) {
		this.deleted = deleted;
	}

	public boolean isDeleted() {
		return deleted != null;
	}

	public Date getDeleted() {
		return deleted;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public Integer getMapId() {
		return mapId;
	}

	public Collection<DbMap> getMapVersions() {
		return mapVersion.values();
	}

	/**
	 * Returns null when the id is absent.
	 */
	public DbMap getMapVersion(int id) {
		return !mapVersion.isEmpty() && mapVersion.containsKey(id) ? mapVersion.get(id) : null;
	}

	/**
	 * Picks the entry with the highest positive version number and returns null when none is above
	 * 0. For example, versions 1 and 3 give the version-3 map. On ties the first one iterated
	 * wins.
	 */
	public DbMap getLatestMap() {
		int i = 0;
		int id = 0;
		for (Map.Entry<Integer, DbMap> e : mapVersion.entrySet()) {
			int key = e.getValue().getVersionNumber();
			if (key > i) {
				i = key;
				id = e.getKey();
			}
		}
		return i > 0 ? getMapVersion(id) : null;
	}

	// smallest key, never above 0; unsaved maps are stored below it
	public Integer getLatestVersionNr() {
		Integer min = 0;
		for (Map.Entry<Integer,DbMap> e : mapVersion.entrySet()) {
			Integer key = e.getKey();
			if (key < min) {
				min = key;
			}
		}

		return min > 0 ? Integer.valueOf(0) : min;
	}

	/**
	 * Uses each map's own version id as the key, so an existing entry with that id is replaced.
	 */
	public void addMaps(DbMap[] m) {
		for (int i = 0; i < m.length; i++) {
			mapVersion.put(m[i].getMapVersionId(), m[i]);
		}
	}

	/**
	 * A map without an id gets a key one below the smallest key. With keys 5 and 8 the minimum
	 * stays 0, so it gets -1, and the next one gets -2.
	 */
	public void addMap(DbMap m) {
		Integer id = m.getMapVersionId();
		if (id == null) {
			id = getLatestVersionNr() - 1;
		}

		mapVersion.put(id, m);
	}

	public boolean hasMaps() {
		return mapVersion.size() > 0;
	}

	protected void setSyncMapId(Integer id) {
		syncMapId = id;
	}

	protected Integer getSyncMapId() {
		return syncMapId;
	}

	/**
	 * Stores the list by reference; getLocationList returns that same list.
	 */
	protected void setLocationList(ArrayList<Location> list) {
		locationList = list;
	}

	protected ArrayList<Location> getLocationList() {
		return locationList;
	}
}
