/*
 * Holds one map version's metadata (label, description, version number, file reference and
 * checksum, creation data) together with its geo information items, which are kept in a HashMap
 * keyed by id. Items added one at a time without an id get a temporary key of -1 or below, so they
 * do not collide with each other or with positive ids. The first constructor describes a map that
 * carries its file in memory and has no version id yet; the others take already stored values.
 * mapVersionId has no setter, so it stays fixed after construction.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class DbMap
  implements Serializable
{
  
  private static final long serialVersionUID = 1L;
  private String  label           = null;
  private String  description     = null;
  private Integer versionNumber   = null;
  private Integer mapFileId       = null;
  private String  mapFileMd5Sum   = null;
  private Integer mapsId          = null;
  /**
   * Keys are geo information ids, or negative temporary keys for items added without one;
   * getGeoInformation() hands out this map's values view.
   */
  private HashMap<Integer, GeoInformation>  geoInformation  = new HashMap<Integer, GeoInformation>();
  private MapFile mapFile         = null;
  private Date    created         = null;
  private UUID    createdFrom     = null;
  private final Integer mapVersionId;
  
  public DbMap( MapFile _mapFile, String _label, String _description ) {
    mapFile = _mapFile;
    label = _label;
    description = _description;
    mapVersionId = null;
  }

  public DbMap( Integer _mapFileId, int _versionNumber, int _mapVersionId, int _mapsId, String _label, String _description, Date _created, UUID _createdFrom ) {
    mapFileId = _mapFileId;
    versionNumber = _versionNumber;
    mapVersionId = _mapVersionId;
    mapsId = _mapsId;
    label = _label;
    description = _description;
    created = _created;
    createdFrom = _createdFrom;
  }
  
  /**
   * _versionNumber is unboxed to int when passed on, so it must not be null here; the map file id
   * starts as null.
   */
  public DbMap( Integer _versionNumber, int _mapVersionId, int _mapsId, String _label, String _description, Date _created, UUID _createdFrom ) {
    this( null, _versionNumber, _mapVersionId, _mapsId, _label, _description, _created, _createdFrom );
  }

  public void setMapFileId( Integer _mapFileId ) {
    mapFileId = _mapFileId;
  }
  
  public void setMapsId( Integer _mapsId ) {
    mapsId = _mapsId;
  }
  
  public Integer getMapVersionId() {
    return mapVersionId;
  }
  
  public Integer getMapFileId() {
    return mapFileId;
  }

  public MapFile getMapFile() {
    return mapFile;
  }
  
  public Integer getMapsId() {
    return mapsId;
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
  
  public void setLabel( String _label ) {
    label = _label;
  }
  
  public void setDescription( String _description ) {
    description = _description;
  }
  
  public void setVersionNumber( Integer _versionNumber ) {
    versionNumber = _versionNumber;
  }
  
  public Integer getVersionNumber() {
    return versionNumber;
  }
  
  public void setMapFile( MapFile _mapFile ) {
    mapFile = _mapFile;
  }
  
  protected void setMapFileMd5Sum( String _mapFileMd5Sum ) {
    mapFileMd5Sum = _mapFileMd5Sum;
  }
  
  protected String getMapFileMd5Sum() {
    return mapFileMd5Sum;
  }
  /**
   * Returns the smallest key, or 0 when the map is empty or all keys are positive, because cmin
   * starts at 0 and only ever moves down: keys {5, -1, -3} give -3, while {} or {4, 7} give 0.
   */
  private Integer findMinKey() {
    Map.Entry<Integer, GeoInformation> entry;
    Iterator<Map.Entry<Integer, GeoInformation>> it = geoInformation.entrySet().iterator();
    Integer key;
    Integer cmin  = 0;

    while ( it.hasNext() ) {
      entry = it.next();
      key   = entry.getKey();
      
      if ( key >= cmin ) {
        key = cmin;
      }
      cmin = key;
    }
    
    return cmin;
  }
  
  /**
   * Stores each item under its own getGeoInfoId, and an item with an id already present replaces
   * the earlier one; unlike the single-item overload, it gives no temporary key to items without
   * an id.
   */
  public void addGeoInformation( GeoInformation[] geoInformation ) {
    for ( Integer i = 0; i<geoInformation.length; i++ ) {
      this.geoInformation.put( geoInformation[i].getGeoInfoId(), geoInformation[i] );
    }
  }
  
  /**
   * (Re-)adds a geo information item to the internal collection. This method
   * replaces in this case automatically an item by ID 
   * 
   * @param gi The geo information which should be added
   */
  public void addGeoInformation( GeoInformation gi ) {
    Integer k = gi.getGeoInfoId();
    // An item without an id is keyed one below the current minimum: with keys {3, -1} it lands at
    // -2, and in an empty map at -1. The key lives only in this map; gi's own id stays null.
    if ( k == null ) {
      k = findMinKey()-1;
    }
    geoInformation.put( k, gi );
  }
  
  /**
   * Checks whether list of geo information respectively positions is not empty
   * @return <code>true</code> if the list is bigger than "0" <br />
   *         <code>false</code> if the list is "0"
   */
  public boolean hasGeoInformation() {
    return geoInformation.size() > 0;
  }

  /**
   * Returns the number of geo information respectively positions in the list
   * @return The number of connections to geo information
   */
  public Integer getGeoInformationCount() {
    return geoInformation.size();
  }
  
  /**
   * Returns all geo information as a collection
   * @return All geo information
   */
  public Collection<GeoInformation> getGeoInformation() {
    // The collection is a live view of the internal map, so later additions show up in it, and
    // removing from it removes the item here.
    return geoInformation.values();
  }
  
  public GeoInformation getGeoInformation( Integer key ) {
    // Returns null when the key is absent; the isEmpty test only shortens the lookup for an empty
    // map.
    return ( geoInformation.isEmpty() || !geoInformation.containsKey( key ) ) ? null : geoInformation.get( key );
  }
}
