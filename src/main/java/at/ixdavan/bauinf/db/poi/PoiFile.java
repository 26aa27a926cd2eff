package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.screen.ElementAction;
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

/**
 * Link between one POI and one FileStore with a file function and an order rank. The object may
 * start from references (new instance) or only from ids (loaded row), and the getters resolve the
 * ids lazily.
 */
public class PoiFile extends DatabaseObject
    implements PoiRelatedItem, Ranked {

  private static final Logger logger = Logger.getLogger(PoiFile.class);

  public static final Table table = new Table(
    "poi_filestore_intersect",
    "poi_filestore_intersect_id_seq",
    PoiFile.Column.values(),
    PoiFile.Column.ID);

  /**
   * Per-id cache of loaded or saved instances, so that findById hands out the same object for the
   * same row while it stays cached.
   */
  private static final Map<Integer, PoiFile> instances = CadmsDB.createCache();

  private POI poi;
  private FileStore fileStore;
  private final FileFunction function;
  private int orderRank;

  private Integer databaseId;
  private Integer poiId;
  private Integer fileStoreId;

  // rank of the file as loaded from the database
  // (the new rank that was supplied when creating a new instance
  // is directly assigned to orderRank)
  private Integer savedOrderRank;

  /**
   * A new, unsaved link. databaseId and savedOrderRank stay null, so the first save inserts the
   * row.
   */
  public PoiFile(final POI poi, final FileStore fileStore,
                 final FileFunction function, final int orderRank) {
    this.poi = poi;
    this.fileStore = fileStore;
    this.function = function;
    this.orderRank = orderRank;
  }

  public PoiFile(final POI poi, final FileStore fileStore, final FileFunction.TYPE ft) {
    // Without an explicit rank the link gets rank 0.
    this(poi, fileStore, ft.getFileFunction(), 0);
  }

  public PoiFile(final POI poi, final FileStore fileStore, final FileFunction.TYPE ft, final int orderRank) {
    this(poi, fileStore, ft.getFileFunction(), orderRank);
  }

  /**
   * Used only when loading a row. The ids are kept and the POI and FileStore objects are resolved
   * on first access. A null rank is held as 0 in orderRank, but it stays null in savedOrderRank,
   * so the next save writes the rank.
   */
  private PoiFile(final Integer id,
                  final Integer poiId,
                  final Integer fileStoreId,
                  final FileFunction function,
                  final Integer orderRank) {
    this.databaseId = id;
    this.poiId = poiId;
    this.fileStoreId = fileStoreId;
    this.function = function;
    this.savedOrderRank = orderRank;
    this.orderRank = (orderRank == null ? 0 : orderRank);
  }

  @Override
  public String toString() {
    // Goes through the getters, so printing a loaded instance can itself trigger loading the POI
    // and FileStore.
    final Integer poiId = (getPoi()!=null ? getPoi().getId() : null);
    final Integer fileStoreId = (getFileStore()!=null ? getFileStore().getId() : null);
    final StringBuilder sb = new StringBuilder();
    sb.append("PoiFile id=").append(databaseId);
    sb.append(" (POI id=").append(poiId);
    sb.append(", FileStore id=").append(fileStoreId);
    sb.append(", FileFunction id=").append(function.getId());
    sb.append(", order_rank=").append(orderRank);
    sb.append(')');
    return sb.toString();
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
    // Throws ImmutablePoiException if a different POI is already linked, which includes one
    // resolved from poiId.
    PoiRelatedItem.ImmutablePoiException.checkSamePoi(poi, this);
    this.poi = poi;
  }

  @Override
  public POI getPoi() {
    if (poi == null && poiId != null)
      poi = POI.findById(poiId);
    return poi;
  }

  public FileStore getFileStore() {
    if (fileStore == null && fileStoreId != null)
      fileStore = FileStore.findById(fileStoreId);
    return fileStore;
  }

  public FileFunction getFunction() {
    return function;
  }

  @Override
  public int getRank() {
    return orderRank;
  }

  /**
   * Sets the order rank of this instance. The passed value is directly assigned to the internal member. bounds
   * checkings are left to the caller.
   *
   * @param orderRank the new order rank.
   */
  public void setOrderRank(int orderRank) {
    this.orderRank = orderRank;
  }

  /**
   * Returns the cached instance if there is one, otherwise it queries the database. Returns null
   * when no row has this id.
   */
  public static synchronized PoiFile findById(final int id) {
    final PoiFile instance = instances.get(id);
    return (instance == null ? loadFromDatabase(id) : instance);
  }

  /**
   * Loads the PoiFile instance with the given id from the database.
   *
   * @param id The ID of the PoiFile to load.
   * @return the instance, or {@code null} if there exists no intersect entry with the given ID.
   */
  private static synchronized PoiFile loadFromDatabase(final int id) {
    ResultSet rs = null;
    PreparedStatement pst = null;

    try {
      pst = CadmsDB.getInstance().prepare(
        "SELECT poi_id, filestore_id, function_id, order_rank " +
        "FROM poi_filestore_intersect " +
        "WHERE id = ?");
      pst.setInt(1, id);

      rs = pst.executeQuery();

      if (rs.next())
      {
        final int poiId = rs.getInt("poi_id");
        final int fileStoreId = rs.getInt("filestore_id");
        final int functionId = rs.getInt("function_id");
        final int orderRank = rs.getInt("order_rank");
        final PoiFile inst = new PoiFile(id, poiId, fileStoreId,
                                         FileFunction.findById(functionId),
                                         orderRank);
        // Only found rows are cached, so a missing id is queried again on every call.
        instances.put(inst.getId(), inst);

        return inst;
      }
    } catch (SQLException ex) {
      logger.error("could not load PoiFile instance id=" + id, ex);
      throw new SqlLoadingException(ex);
    } finally {
      CadmsDB.getInstance().closeQuietly(rs, pst);
    }

    // Reached only when the query returned no row.
    return null;
  }

  /**
   * Returns all files that belong to a certain POI.

   * @param poi The POI whose files are sought.
   * @return the found PoiFiles, or an empty list if there were none.
   */
  public static synchronized List<PoiFile> findByPoi(final POI poi) {
    PreparedStatement pst = null;
    ResultSet rs = null;

    // Unboxing the id throws NullPointerException for an unsaved POI.
    final int pid = poi.getId();
    final List<PoiFile> ifs = new ArrayList<>();

    try {
      pst = CadmsDB.getInstance().prepare(
        "SELECT id FROM poi_filestore_intersect " +
        "WHERE poi_id = ? " +
        "ORDER BY order_rank ASC");
      pst.setInt(1, pid);

      rs = pst.executeQuery();

      while (rs.next()) {
        // Each id is resolved through findById, which means one query per uncached row, but it
        // keeps identity with the cached instances. The list keeps the order_rank ordering.
        ifs.add(findById(rs.getInt("id")));
      }
    } catch (SQLException ex) {
      logger.error("could not get PoiFile instances for POI with id=" + pid,
                   ex);
      throw new SqlLoadingException(ex);
    } finally {
      CadmsDB.getInstance().closeQuietly(rs, pst);
    }

    return ifs;
  }

  /**
   * Returns all files that are linked with a certain FileStore instance.

   * @param fileStore The FileStore whose links are sought.
   * @return the found PoiFiles, or an empty list if there were none.
   */
  public static synchronized List<PoiFile> findByFileStore(
    final FileStore fileStore) {

    PreparedStatement pst = null;
    ResultSet rs = null;

    // Unboxing throws NullPointerException for an unsaved FileStore.
    final int fid = fileStore.getId();
    final List<PoiFile> ifs = new ArrayList<>();

    try {
      pst = CadmsDB.getInstance().prepare(
        "SELECT id FROM poi_filestore_intersect " +
        "WHERE filestore_id = ? ORDER BY order_rank ASC");
      pst.setInt(1, fid);

      rs = pst.executeQuery();

      while (rs.next()) {
        ifs.add(findById(rs.getInt("id")));
      }
    } catch (SQLException ex) {
      logger.error("could not get PoiFile instances for POI with id=" + fid,
                   ex);
      throw new SqlLoadingException(ex);
    } finally {
      CadmsDB.getInstance().closeQuietly(rs, pst);
    }

    return ifs;
  }

  @Override
  public synchronized boolean save() {
    final boolean wasSaved = (databaseId != null);
    // Comparing two Integer objects with != also detects a change when the boxed values differ
    // only as objects outside the Integer cache range (for example 200 and 200). In that case the
    // rank is rewritten even though it did not change.
    boolean orderRankChanged = (savedOrderRank == null ||
                                savedOrderRank != orderRank);

    if (!wasSaved) {
      final POI poi = getPoi();
      final FileStore fileStore = getFileStore();
      // both are saved, even if the first one fails
      boolean result =
        (fileStore.save() & function.save());

      if (result) {
        // Reuses an existing row with the same POI, FileStore and function instead of inserting a
        // duplicate. In that case the local orderRank is not written, and the instance is not put
        // into the cache.
        final Integer id = findExistingId(poi, fileStore, function);
        if (id != null) {
          logger.warn("found equal element in database, use its ID (=" + id + ")");
          assignIds(id, poi, fileStore);
        }
        else {
          final RecordSaver saver = new RecordSaver(this);
          saver.setValue(Column.POI_ID, poi);
          saver.setValue(Column.FILESTORE_ID, fileStore);
          saver.setValue(Column.FUNCTION_ID, function);
          saver.setValue(Column.ORDER_RANK, orderRank);

          // The three key columns identify the row. Their ids must all be set by now, or the
          // insert cannot take place.
          assignIds(
            saver.saveWithColumns(Column.POI_ID, Column.FILESTORE_ID,
                                  Column.FUNCTION_ID).intValue(),
            poi, fileStore);

          // add instance to cache when it was really saved
          instances.put(databaseId, this);
        }
      }

      return result;
    }
    else if (orderRankChanged) {
      final RecordSaver saver = new RecordSaver(this);
      // Only order_rank is written here, and the three key columns identify the row to update.
      saver.excludeColumns(Column.POI_ID, Column.FILESTORE_ID, Column.FUNCTION_ID);
      saver.setValue(Column.ORDER_RANK, orderRank);

      final int result =
        saver.saveWithColumns(Column.POI_ID, Column.FILESTORE_ID, Column.FUNCTION_ID);
      assert(result == databaseId);
      savedOrderRank = orderRank;
    }
    // An update of the rank does not change the return value: an already saved instance always
    // reports true.
    return wasSaved;
  }

  /**
   * Copies the ids from the linked objects, so the Column getters, which read ids, see the saved
   * values.
   */
  private void assignIds(final Integer id, final POI poi,
                         final FileStore fileStore) {
    this.databaseId = id;
    this.poiId = poi.getId();
    this.fileStoreId = fileStore.getId();
  }

  private static synchronized Integer findExistingId(final POI poi,
                                                     final FileStore fs,
                                                     final FileFunction fnc) {
    Integer result = null;

    // If any of the three objects is still unsaved, no row can match, so the query is skipped and
    // the method returns null.
    if (poi.getId() != null && fs.getId() != null && fnc.getId() != null) {
      PreparedStatement pst = null;
      ResultSet rs = null;

      try {
        pst = CadmsDB.getInstance().prepare(
          "SELECT id " +
          "FROM poi_filestore_intersect " +
          "WHERE poi_id = ? AND filestore_id = ? AND function_id = ?");
        pst.setInt(1, poi.getId());
        pst.setInt(2, fs.getId());
        pst.setInt(3, fnc.getId());

        rs = pst.executeQuery();

        if (rs.next()) {
          result = rs.getInt("id");
        }
      } catch (SQLException ex) {
        // propagate unchanged without declaring the checked exception
        throw sneakyThrow(ex);
      } finally {
        CadmsDB.getInstance().closeQuietly(rs, pst);
      }
    }
    return result;
  }

  @Override
  public boolean delete() {
    // An unsaved instance counts as deleted without touching the database.
    boolean result = (databaseId == null);
    if (!result) {
      // delete all screen actions that are related to this file
      final List<ElementAction> acts = ElementAction.getByFile(this);
      // Screen actions that refer to this file are removed first, because they depend on this
      // link.
      final boolean av = ElementAction.deleteAll(acts, true);

      result = RecordDeleter.deleteItem(this);
      instances.remove(databaseId);
      // Clearing the id before getFileStore is harmless, because the FileStore is resolved through
      // fileStoreId, not through databaseId.
      databaseId = null;

      // try to delete the linked file store as well
      final FileStore file = getFileStore();
      // The FileStore delete is only attempted after the link row is gone. If it fails, that does
      // not change the result.
      if (result && file != null && !file.delete()) {
        logger.debug("fileStore instance not deleted " +
                     "(probably referenced by multiple POIs): " + file.getId());
      }

      // Reports success only if both the link row and its screen actions were deleted.
      result = (result && av);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }

  public enum Column implements at.ixdavan.bauinf.db.util.Column {
    ID("id", Integer.class, true),
    POI_ID("poi_id", Integer.class, true),
    FILESTORE_ID("filestore_id", Integer.class, true),
    FUNCTION_ID("function_id", Integer.class, false),
    ORDER_RANK("order_rank", Integer.class, true);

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

    
    public Object get(final DatabaseObject obj) {
      final PoiFile pf = (PoiFile) obj;
      switch (this) {
        case ID:           return pf.databaseId;
        case POI_ID:       return pf.poiId;
        case FILESTORE_ID: return pf.fileStoreId;
        // Function is dereferenced without a check, so a PoiFile with a null function fails here.
        case FUNCTION_ID:  return pf.function.getId();
        case ORDER_RANK:   return pf.orderRank;
        default:           return null;
      }
    }

  	@Override
  	public Type getType() {
  		switch (this) {
  		case POI_ID:
  			return Type.ITEM_REF;
  		case FILESTORE_ID:
  			return Type.ITEM_REF;
  		case FUNCTION_ID:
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
