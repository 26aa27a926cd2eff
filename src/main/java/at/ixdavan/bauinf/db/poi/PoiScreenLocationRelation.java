/*
 * Persists the links between a POI, a Location and a ScreenProperties record in the
 * location_poi_intersect table. Every instance found by id is kept in a shared static cache, so
 * repeated lookups return the same object. A loaded instance first holds only the POI and location
 * ids, and ensureLoaded turns them into objects when a getter, save or delete needs them. The
 * finders fetch matching ids and resolve each one through findById. save inserts a row once the
 * location has an id, and delete removes both the row and its cache entry.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.db.util.IdQuery;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PoiScreenLocationRelation extends DatabaseObject
    implements PoiRelatedItem {

  private static final Logger logger =
      Logger.getLogger(PoiScreenLocationRelation.class);

  public static final Table table = new Table(
    "location_poi_intersect",
    "location_poi_intersect_id_seq",
    PoiScreenLocationRelation.Column.values(),
    PoiScreenLocationRelation.Column.ID);

  /**
   * Entries are added when a row is loaded or first inserted, and removed on delete.
   */
  private static final Map<Integer, PoiScreenLocationRelation> instances = CadmsDB.createCache();

  /**
   * Stays null for a loaded instance until ensureLoaded resolves poiId.
   */
  private POI poi;
  private Location location;
  private final ScreenProperties screenProperties;

  /**
   * A null id means the row has not been inserted; save and delete branch on it.
   */
  private Integer databaseId = null;
  private Integer poiId;
  private Integer locationId;

  public PoiScreenLocationRelation(final POI poi,
                                 final Location location,
                                 final ScreenProperties screenProperties) {
    this.poi = poi;
    this.location = location;
    this.screenProperties = screenProperties;
  }

  /**
   * Used only when loading a row; the POI and location objects are resolved later from their ids.
   */
  private PoiScreenLocationRelation(final Integer id, final Integer poiId,
                                    final Integer locationId,
                                    final ScreenProperties screenProperties) {
    this.databaseId = id;
    this.poiId = poiId;
    this.locationId = locationId;
    this.screenProperties = screenProperties;
  }

  @Override
  public Table getTable() {
    return table;
  }

  @Override
  public Integer getId() {
    return databaseId;
  }

  @Override
  public void setPoi(final POI poi) {
    ensureLoaded();
    PoiRelatedItem.ImmutablePoiException.checkSamePoi(poi, this);
    this.poi = poi;
  }

  @Override
  public POI getPoi() {
    ensureLoaded();
    return poi;
  }

  public Location getLocation() {
    ensureLoaded();
    return location;
  }

  public static synchronized PoiScreenLocationRelation findById(final int id) {
    final PoiScreenLocationRelation instance = instances.get(id);

    return (instance == null ? loadFromDatabase(id) : instance);
  }
  
  /**
   * Returns null when no row has this id; a SQL NULL in an id column is read as 0 by getInt.
   */
  private static synchronized PoiScreenLocationRelation loadFromDatabase
      (final int id) {
    PreparedStatement pst = null;
    ResultSet rs = null;

    PoiScreenLocationRelation inst = null;

    try {
      pst = CadmsDB.getInstance().prepare(
        "SELECT poi_id, location_id, screen_id " +
          "FROM location_poi_intersect " +
          "WHERE id = ?");
      pst.setInt(1, id);

      rs = pst.executeQuery();

      if (rs.next()) {
        final int poiId = rs.getInt("poi_id");
        final int locationId = rs.getInt("location_id");
        final int screenId = rs.getInt("screen_id");

        final ScreenProperties screen = ScreenProperties.findById(screenId);

        inst = new PoiScreenLocationRelation(
          id, poiId, locationId, screen);

        instances.put(inst.getId(), inst);
      }

      // Checks that the id matched at most one row, but only when assertions are enabled.
      assert !rs.next();
    } catch (SQLException ex) {
      logger.error("could not load PoiScreenLocationRelation " +
        "instance id=" + id, ex);
      throw new SqlLoadingException(ex);
    } finally {
      CadmsDB.getInstance().closeQuietly(rs, pst);
    }

    return inst;
  }

  /**
   * A null screenProperties adds no screen restriction, so every relation of the POI is returned.
   */
  public static synchronized List<PoiScreenLocationRelation>
      findByPoiAndScreen(final POI poi, final ScreenProperties screenProperties) {
    hasId(poi, true);
    final List<PoiScreenLocationRelation> res = new ArrayList<>();

    final IdQuery query = new IdQuery(table);
    query.addRestriction(PoiScreenLocationRelation.Column.POI_ID, poi);

    if (screenProperties != null) {
      hasId(screenProperties, true);
      query.addRestriction(PoiScreenLocationRelation.Column.SCREEN_ID, screenProperties);
    }

    // Each id goes through findById, so instances already in the cache are reused, not loaded
    // again.
    for (final Integer id : query.loadIds())
      res.add(findById(id));

    return res;
  }
  
  public static synchronized List<PoiScreenLocationRelation>
  findByScreen(final ScreenProperties screen) {
    final List<PoiScreenLocationRelation> res = new ArrayList<>();

    final IdQuery query = new IdQuery(table);
    hasId(screen, true);
    query.addRestriction(PoiScreenLocationRelation.Column.SCREEN_ID, screen);

    for (final Integer id : query.loadIds())
      res.add(findById(id));

    return res;
  }

  /**
   * For example, a new relation whose location has id 5 is inserted and returns true. If the
   * location has no id yet, it returns false and writes nothing. An already saved relation returns
   * true without writing.
   */
  @Override
  public synchronized boolean save() {
    boolean result = true;
    ensureLoaded();

    if (location.getId() != null && databaseId == null) {
      RecordSaver saver = new RecordSaver(this);
      saver.setValue(PoiScreenLocationRelation.Column.POI_ID, poi);
      saver.setValue(PoiScreenLocationRelation.Column.LOCATION_ID, location.getId());
      saver.setValue(PoiScreenLocationRelation.Column.SCREEN_ID, screenProperties);

      this.databaseId = saver.saveWithColumns(PoiScreenLocationRelation.Column.POI_ID,
        PoiScreenLocationRelation.Column.LOCATION_ID);

      // Cached under the id just assigned, so findById now returns this object.
      instances.put(this.getId(), this);
    }
    else if (databaseId == null)
      result = false;

    return result;
  }

  /**
   * Each lookup runs only when the object is null and its id is set, so instances built with
   * objects skip both lookups.
   */
  private void ensureLoaded() {
    if (location == null && locationId != null)
      location = Location.getById(locationId);

    if (poi == null && poiId != null)
      poi = POI.findById(poiId);
  }

  /**
   * An unsaved instance counts as deleted at once. Otherwise the cache entry and id are cleared
   * even if the delete fails, so a later save would insert a new row.
   */
  @Override
  public boolean delete() {
    ensureLoaded();
    boolean result = databaseId == null;

    if (!result) {
      result = RecordDeleter.deleteItem(this);
      instances.remove(databaseId);
      databaseId = null;
    }
    return result;
  }

  public enum Column implements at.ixdavan.bauinf.db.util.Column {
    ID("id", Integer.class, true),
    POI_ID("poi_id", Integer.class, true),
    LOCATION_ID("location_id", Integer.class, true),
    SCREEN_ID("screen_id", Integer.class, true);

    private final String columnName;
    private final Class columnType;
    private final boolean notNull;

    Column(final String columnName, final Class columnType,
           final boolean notNull) {
      this.columnName = columnName;
      this.columnType = columnType;
      this.notNull = notNull;
    }

    
    public String getColumnName() {
      return columnName;
    }

    
    public Class getColumnType() {
      return columnType;
    }

    
    public boolean isNotNull() {
      return notNull;
    }

    
    public String getMemberName() {
      return getColumnName();
    }

    
    public Object get(DatabaseObject obj) {
      PoiScreenLocationRelation chi = (PoiScreenLocationRelation) obj;

      switch (this) {
        case ID:
          return chi.databaseId;
        case POI_ID:
          return chi.poiId;
        case LOCATION_ID:
          return chi.locationId;
        case SCREEN_ID:
          // Returns the ScreenProperties object rather than its id, as befits its ITEM_REF type.
          return chi.screenProperties;
        default:
          return null;
      }
    }

  	/**
  	 * This is why save passes the POI and ScreenProperties as objects but the location as a plain
  	 * id: LOCATION_ID falls under INTEGER.
  	 */
  	@Override
  	public Type getType() {
  		switch (this) {
  		case POI_ID:
  			return Type.ITEM_REF;
  		case SCREEN_ID:
  			return Type.ITEM_REF;
  		default:
  			return Type.INTEGER;
  		}
  	}

  	@Override
  	public Table getTable() {
  		return null;
  	}
  }
}
