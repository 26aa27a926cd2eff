package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.GeoInformation.PixelInPicture;
import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.util.IdQuery;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.ResultSetReader;
import at.ixdavan.bauinf.db.util.Table;
import at.ixdavan.bauinf.model.georef.GeoTransform;
import at.ixdavan.bauinf.model.ips.CoordinateTransform;
import at.ixdavan.bauinf.utils.Matrix3x3;

import java.lang.ref.SoftReference;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Database class for location images.
 */
public class DbImage extends DatabaseObject
{
	/**
	 * Errors are logged here and then rethrown, so callers still see every load failure.
	 */
	private static final Logger LOGGER = Logger.getLogger(DbImage.class);
	
	public static final Table TABLE = new Table("image", "image_id_seq",
			Column.values(),
			Column.ID);
	
	/**
	 * This is a shared identity cache keyed by database id. findById returns the cached instance
	 * when there is one, so all callers edit the same object.
	 */
	private static final Map<Integer, DbImage> CACHE = CadmsDB.createCache();
	
	/*
	 * Fields from database.
	 */
	private Integer id;
	private String label;
	private int imageWidth;
	private int imageHeight;
	private Matrix3x3 pixelToLocalTx;
	private Date modified;
	/**
	 * These ids are used to load the corner coordinates lazily. A setter clears its id so that the
	 * object field becomes the only source.
	 */
	private Integer upperLeftCoordId;
	private Integer upperRightCoordId;
	private Integer lowerLeftCoordId;
	private Integer lowerRightCoordId;
	private Integer locationId;
	
	private Location location;
	private GlobalCoordinate upperLeftCoord;
	private GlobalCoordinate upperRightCoord;
	private GlobalCoordinate lowerLeftCoord;
	private GlobalCoordinate lowerRightCoord;
	
	/**
	 * Holds the corner coordinates that were replaced or cleared since the last save. save and
	 * delete remove them from the database, unless one has been set again as a current corner.
	 */
	private final Set<GlobalCoordinate> removedCoords = new HashSet<GlobalCoordinate>();
	
	/**
	 * Holds bytes that are not yet saved, and keeps them strongly reachable until save writes
	 * them. After saving, only imageFileCache refers to them, so the garbage collector may drop
	 * them and they are reloaded on demand.
	 */
	private byte[] imageFile;
	private SoftReference<byte[]> imageFileCache = new SoftReference<byte[]>(null);
	
	public enum Column implements at.ixdavan.bauinf.db.util.Column
	{
		ID("id"),
		LABEL("label"),
		LOCATION_ID("location_id"),
		MODIFIED("modified"),
		UPPER_LEFT_COORD_ID("upper_left_coord_id"),
		UPPER_RIGHT_COORD_ID("upper_right_coord_id"),
		LOWER_LEFT_COORD_ID("lower_left_coord_id"),
		LOWER_RIGHT_COORD_ID("lower_right_coord_id"),
		IMAGE_FILE("image_file"),
		IMAGE_WIDTH("image_width"),
		IMAGE_HEIGHT("image_height"),
		PIXEL_TO_LOCAL_TX("pixel_to_local_tx"),
		;
		
		private String column;
		
		Column(String column)
		{
			this.column = column;
		}
		
		
		public String getColumnName()
		{
			return column;
		}

		@Override
		public Type getType() {
			switch (this) {
			case LABEL:
				return Type.VARCHAR;
			case MODIFIED:
				return Type.TIMESTAMP;
			case UPPER_LEFT_COORD_ID:
				return Type.ITEM_REF;
			case UPPER_RIGHT_COORD_ID:
				return Type.ITEM_REF;
			case LOWER_LEFT_COORD_ID:
				return Type.ITEM_REF;
			case LOWER_RIGHT_COORD_ID:
				return Type.ITEM_REF;
			case IMAGE_FILE:
				return Type.BYTES;
			case PIXEL_TO_LOCAL_TX:
				return Type.VARCHAR;
			default:
				return Type.INTEGER;
			}
		}

		@Override
		public Table getTable() {
			return null;
		}
	}
	
	// Used by factory methods when loading from SQL.
	private DbImage(int id, String label, int imageWidth, int imageHeight, Matrix3x3 pixelToLocalTx, Date modified, Integer upperLeftCoordId, Integer upperRightCoordId, Integer lowerLeftCoordId, Integer lowerRightCoordId, int locationId)
	{
		this.id = id;
		this.label = label;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.pixelToLocalTx = pixelToLocalTx;
		this.modified = modified;
		this.upperLeftCoordId = upperLeftCoordId;
		this.upperRightCoordId = upperRightCoordId;
		this.lowerLeftCoordId = lowerLeftCoordId;
		this.lowerRightCoordId = lowerRightCoordId;
		this.locationId = locationId;
	}
	
	/**
	 * Construct a new DbImage record from the picture.
	 * @param location       location for which to save image.
	 * @param picture        image to save.
	 * @param withCorners    whether to save corner coordinates.
	 */
	public DbImage(Location location, Picture picture, boolean withCorners)
	{
		this.location = location;
		// id is null.
		this.label = picture.getLabel();
		this.imageWidth = picture.getWidth();
		this.imageHeight = picture.getHeight();
		this.imageFile = picture.getImageBytes();
		
		GeoTransform geoTransform = picture.getGeoTransform();
		CoordinateTransform locOriginPoint = location.getLocalOriginPoint();
		
		// The two matrices are composed into one pixel-to-local matrix. The inverse of the
		// location's origin transform is applied after the picture's own transform.
		Matrix3x3 toGeo = geoTransform.getLocalToGlobal();
		Matrix3x3 fromLocal = CoordinateTransform.extractAffine2D(locOriginPoint.getInverseMatrix());
		
		Matrix3x3 toLocal = new Matrix3x3(fromLocal).multiplyBy(toGeo);
		
		this.pixelToLocalTx = toLocal;
		
		// When corners are set, all four are set together, so cornersConsistent holds when save
		// runs.
		if (withCorners) {
			this.setLowerLeftCoord(new GlobalCoordinate(picture.getCoordinate(PixelInPicture.LOWER_LEFT)));
			this.setLowerRightCoord(new GlobalCoordinate(picture.getCoordinate(PixelInPicture.LOWER_RIGHT)));
			this.setUpperLeftCoord(new GlobalCoordinate(picture.getCoordinate(PixelInPicture.UPPER_LEFT)));
			this.setUpperRightCoord(new GlobalCoordinate(picture.getCoordinate(PixelInPicture.UPPER_RIGHT)));
		}
	}
	
	/**
	 * Construct a new DbImage record.
	 * @param location       location for which to save image.
	 */
	public DbImage(String label, Location location)
	{
		this.label = label;					
		// This is a precondition: the location must already have a database id.
		assert location.getId() != null;
		this.location = location;
		// Identity (pixel = local) until setPixelToLocalTx is called, so save can always store it.
		this.pixelToLocalTx = new Matrix3x3();
	}
	
	/**
	 * Construct a new DbImage record from the world file.
	 * @param location
	 * @param worldFile
	 * @param withCorners 
	 */
	public DbImage(Location location, WorldFile worldFile, boolean withCorners)
	{
		this(location, worldFile.getPicture(), withCorners);
	}

	@Override
	public Integer getId()
	{
		return id;
	}

	/*
	 * Label
	 */

	public String getLabel()
	{
		return label;
	}
	
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	
	/*
	 * Modified date
	 */
	
	public Date getModified()
	{
		return modified;
	}
	

	/*
	 * Location
	 */
	
	public Location getLocation()
	{
		// The location is resolved from locationId on first access and then kept.
		if (location == null && locationId != null) {
			location = Location.getById(locationId);
		}
		return location;
	}
	
	/*
	 * Image file
	 */

	/**
	 * Get the image bytes.
	 * @return the image bytes, loaded from the database if they are not cached.
	 */
	public byte[] getImageFile()
	{
		// Image bytes not yet saved to the database.
		byte[] result = imageFile;
		if (result == null) {
			// Try soft cache.
			result = imageFileCache.get();
			// Check again in synchronized block if necessary.
			synchronized (this) {
				if (result == null) {
					result = imageFileCache.get();
					if (result == null) {
						// No longer in softcache, load from database.
						result = loadImageFile();
						imageFileCache = new SoftReference<byte[]>(result);
					}
				}
			}
		}
		return result;
	}
	
	public void setImageFile(byte[] imageFile) {
		// Clearing the soft cache here stops getImageFile from returning stale bytes after save
		// moves these bytes into it.
		synchronized(this) {
			this.imageFile = imageFile;
			this.imageFileCache = new SoftReference<byte[]>(null);
		}
	}
	
	/*
	 * Image dimensions
	 */
	
	public int getImageWidth()
	{
		return imageWidth;
	}
	
	public int getImageHeight()
	{
		return imageHeight;
	}
	/**
	 * Width and height are not checked against the image bytes.
	 */
	public void setImageSize(int width, int height) {
		this.imageWidth = width;
		this.imageHeight = height;
	}
	
	/*
	 * coordinate transform
	 */
	public Matrix3x3 getPixelToLocalTx()
	{
		return pixelToLocalTx;
	}
	public void setPixelToLocalTx(Matrix3x3 pixelToLocalTx)
	{
		this.pixelToLocalTx = pixelToLocalTx;
	}
	
	/*
	 * Corner coordinates
	 */
	
	public GlobalCoordinate getUpperLeftCoord()
	{
		loadCoords();
		return upperLeftCoord;
	}
	
	public void setUpperLeftCoord(GlobalCoordinate upperLeftCoord)
	{
		// The old coordinate is loaded first so it can be recorded for deletion. Without this, a
		// corner that was only known by its id would be replaced and never deleted. The same holds
		// for the other three setters.
		loadCoords();
		if (this.upperLeftCoord != null)
			removedCoords.add(this.upperLeftCoord);
		this.upperLeftCoord = upperLeftCoord;
		// The id is cleared so that loadCoords does not reload the old coordinate over the new
		// value, including a new value of null.
		this.upperLeftCoordId = null;
	}
	
	public GlobalCoordinate getUpperRightCoord()
	{
		loadCoords();
		return upperRightCoord;
	}
	
	public void setUpperRightCoord(GlobalCoordinate upperRightCoord)
	{
		loadCoords();
		if (this.upperRightCoord != null)
			removedCoords.add(this.upperRightCoord);
		this.upperRightCoord = upperRightCoord;
		this.upperRightCoordId = null;
	}
	
	public GlobalCoordinate getLowerLeftCoord()
	{
		loadCoords();
		return lowerLeftCoord;
	}
	
	public void setLowerLeftCoord(GlobalCoordinate lowerLeftCoord)
	{
		loadCoords();
		if (this.lowerLeftCoord != null)
			removedCoords.add(this.lowerLeftCoord);
		this.lowerLeftCoord = lowerLeftCoord;
		this.lowerLeftCoordId = null;
	}
	
	public GlobalCoordinate getLowerRightCoord()
	{
		loadCoords();
		return lowerRightCoord;
	}
	
	public void setLowerRightCoord(GlobalCoordinate lowerRightCoord)
	{
		loadCoords();
		if (this.lowerRightCoord != null)
			removedCoords.add(this.lowerRightCoord);
		this.lowerRightCoord = lowerRightCoord;
		this.lowerRightCoordId = null;
	}
	
	/**
	 * Each corner is fetched only when its object is still null and an id exists. Corners that
	 * were explicitly cleared have a null id and stay null.
	 */
	private void loadCoords() {
		if (upperLeftCoord == null && upperLeftCoordId != null) {
			upperLeftCoord = GlobalCoordinate.findById(upperLeftCoordId);
		}
		if (upperRightCoord == null && upperRightCoordId != null) {
			upperRightCoord = GlobalCoordinate.findById(upperRightCoordId);
		}
		if (lowerLeftCoord == null && lowerLeftCoordId != null) {
			lowerLeftCoord = GlobalCoordinate.findById(lowerLeftCoordId);
		}
		if (lowerRightCoord == null && lowerRightCoordId != null) {
			lowerRightCoord = GlobalCoordinate.findById(lowerRightCoordId);
		}
	}

	private synchronized byte[] loadImageFile()
	{
		byte[] result = null;
		
		PreparedStatement selectStmt = null;
		ResultSet results = null;
		
		try {
			selectStmt = CadmsDB.getInstance().prepare("SELECT image_file FROM image WHERE id = ?");
			selectStmt.setInt(1, id);
			results = selectStmt.executeQuery();
			if (results.next()) {
				Blob blob = results.getBlob("image_file");
				result = blob.getBytes(1, (int)blob.length());
				blob.free();
			}
			// A query by primary key returns at most one row.
			assert !results.next();
		
		} catch (Exception e) {
			LOGGER.error("error loading DbImage instance id=" + id, e);
			throw new RuntimeException(e);
		} finally {
			CadmsDB.getInstance().closeQuietly(results, selectStmt);
		}
		return result;
	}

	
	/*
	 * Database access
	 */
	
	public synchronized static DbImage findById(int id)
	{
		// The cache is only filled by loadFromDatabase and save. An id with no row returns null
		// and is looked up again on every call.
		DbImage result = CACHE.get(id);
		if (result == null) {
			result = loadFromDatabase(id);
		}
		return result;
	}
	
	public synchronized static List<DbImage> findByLocation(Location location) {
		List<DbImage> result = new ArrayList<DbImage>();
		// Each id goes through findById, so images that are already cached are reused instead of
		// reloaded.
		List<Integer> ids = IdQuery.findIds(TABLE, Column.LOCATION_ID, location.getId());
		for (Integer id : ids) {
			result.add(DbImage.findById(id));
		}
		return result;
	}

	private synchronized static DbImage loadFromDatabase(int id) {
		DbImage result = null;
		PreparedStatement selectStmt = null;
		ResultSet results = null;
		try {
			selectStmt = CadmsDB.getInstance().prepare("SELECT label, location_id, upper_left_coord_id, upper_right_coord_id, lower_left_coord_id, lower_right_coord_id, modified, image_width, image_height, pixel_to_local_tx" +
					" FROM image WHERE id = ?");
			selectStmt.setInt(1, id);
			results = selectStmt.executeQuery();
			
			if (results.next()) {
				String label = results.getString("label");
				// getInt returns 0 for a SQL NULL, so a missing location id arrives as 0, not
				// null.
				Integer locationId = results.getInt("location_id");
				Integer upperLeftCoordId = ResultSetReader.getInteger(results, "upper_left_coord_id");
				Integer upperRightCoordId = ResultSetReader.getInteger(results, "upper_right_coord_id");
				Integer lowerLeftCoordId = ResultSetReader.getInteger(results, "lower_left_coord_id");
				Integer lowerRightCoordId = ResultSetReader.getInteger(results, "lower_right_coord_id");
				Date modified = CadmsDB.toDate(results.getTimestamp("modified"));
				int imageWidth = results.getInt("image_width");
				int imageHeight = results.getInt("image_height");
				String pixelToLocalTxJson = results.getString("pixel_to_local_tx"); 
				Matrix3x3 pixelToLocalTx = Matrix3x3.parse(pixelToLocalTxJson);
				result = new DbImage(id, label, imageWidth, imageHeight, pixelToLocalTx, modified, upperLeftCoordId, upperRightCoordId, lowerLeftCoordId, lowerRightCoordId, locationId);
				// The new instance is cached before it is returned, so later lookups by this id
				// share it.
				CACHE.put(result.getId(), result);
			}
			
			assert !results.next();
		} catch (SQLException e) {
			LOGGER.error("could not load DbImage instance, id=" + id, e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQuietly(results, selectStmt);
		}
		return result;
	}
	
	/**
	 * Save to database if no corner coordinates, or when all corner coordinates
	 * have been defined.
	 */
	@Override
	public synchronized boolean save()
	{
		// Make sure all corner coordinates are loaded.
		loadCoords();
		// The rule is all four corners or none.
		if (!cornersConsistent()) {
			throw new IllegalStateException("All corner coordinates must either be set or null");
		}
		
		modified = new Date();
		int locId;
		Location loc = this.location;
		if (loc != null) {
			locId = loc.getId();
		} else {
			locId = locationId;
		}
		
		RecordSaver saver = new RecordSaver(this);
		saver.setValue(Column.LABEL, label);
		saver.setValue(Column.LOCATION_ID, locId);
		saver.setValue(Column.MODIFIED, CadmsDB.toTimestamp(modified));
		saver.setValue(Column.UPPER_LEFT_COORD_ID, upperLeftCoord);
		saver.setValue(Column.UPPER_RIGHT_COORD_ID, upperRightCoord);
		saver.setValue(Column.LOWER_LEFT_COORD_ID, lowerLeftCoord);
		saver.setValue(Column.LOWER_RIGHT_COORD_ID, lowerRightCoord);
		saver.setValue(Column.IMAGE_WIDTH, imageWidth);
		saver.setValue(Column.IMAGE_HEIGHT, imageHeight);
		saver.setValue(Column.PIXEL_TO_LOCAL_TX, pixelToLocalTx.toJsonString());
		// When no new bytes are pending, the stored image column is left unchanged instead of
		// being overwritten with null.
		if (imageFile == null) {
			saver.excludeColumns(Column.IMAGE_FILE);
		} else {
			saver.setValue(Column.IMAGE_FILE, imageFile);
		}
		
		Integer generatedId = saver.save();
		// On an update the saver must return the existing id. On an insert, id is null until this
		// point.
		assert id == null || id.equals(generatedId);
		id = generatedId;
		
		// insert or replace in cache
		CACHE.put(id, this);
		
		// Keep the image file only in the soft cache.
		if (imageFile != null) {
			imageFileCache = new SoftReference<byte[]>(imageFile);
			imageFile = null;
		}
		
		// Coordinates are deleted only after the image row is saved. A failure here is logged but
		// does not make the save fail.
		if (!deleteRemovedCoords()) {
			LOGGER.error("could not delete corner coordinates on save()");
		}
		
		return true;
	}
	
	private boolean deleteRemovedCoords() {
		loadCoords();
		// A coordinate that was replaced and then set again is still in use and must not be
		// deleted.
		removedCoords.remove(upperLeftCoord);
		removedCoords.remove(upperRightCoord);
		removedCoords.remove(lowerLeftCoord);
		removedCoords.remove(lowerRightCoord);
		return allDeleted(removedCoords);
	}
	
	/**
	 * Deletion continues after a failure, so every coordinate is attempted, and the result is
	 * false if any deletion failed.
	 */
	private static boolean allDeleted(Collection<GlobalCoordinate> coords) {
		boolean result = true;
		for (GlobalCoordinate coord : coords) {
			boolean deleted = coord.delete();
			result = result && deleted;
		}
		return result;
	}
	
	private boolean cornersConsistent() {
		loadCoords();
		boolean result = true;
		boolean allNull = upperLeftCoord == null && upperRightCoord == null
				&& lowerLeftCoord == null && lowerRightCoord == null;
		if (!allNull) {
			result = upperLeftCoord != null && upperRightCoord != null
					&& lowerLeftCoord != null && lowerRightCoord != null;
		} else {
			result = allNull;
		}
		
		return result;
	}
	
	@Override
	public synchronized boolean delete()
	{
		// An image that was never saved has nothing in the database and counts as deleted.
		boolean result = true;
		
		if (id != null) {
			result = RecordDeleter.deleteItem(this);
			if (result) {
				// Clear cache
				imageFileCache = new SoftReference<byte[]>(null);
				CACHE.remove(id);
				id = null;
			}
			// Clearing the corners moves them into removedCoords, so they are deleted along with
			// the image. This happens even if the row deletion failed.
			setUpperLeftCoord(null);
			setUpperRightCoord(null);
			setLowerLeftCoord(null);
			setLowerRightCoord(null);
			result = deleteRemovedCoords() && result;
		}
		
		return result;
	}

	@Override
	public Table getTable() {
		return TABLE;
	}
}
