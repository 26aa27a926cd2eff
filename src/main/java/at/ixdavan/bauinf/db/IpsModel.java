/*
 * Persists a labelled IPS region model for a Location as a row of ips_model, with the model itself
 * stored as XML bytes. The finders load only label, location id and modified date, and keep one
 * cached instance per id. The XML is parsed on the first getModel call and held behind a
 * SoftReference, so its memory can be reclaimed and the model read again later. setModel keeps a
 * strong reference to a new model until save serializes it, after which the model moves into the
 * soft reference. The Location is fetched lazily from the stored location id.
 */
package at.ixdavan.bauinf.db;

import java.lang.ref.SoftReference;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.util.IdQuery;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;
import at.ixdavan.bauinf.i14y.CoordinateSystem;
import at.ixdavan.bauinf.i14y.CoordinateSystemFactory;
import at.ixdavan.bauinf.io.IpsParser;
import at.ixdavan.bauinf.io.IpsXmlWriter;
import at.ixdavan.bauinf.model.ips.RegionNode;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class IpsModel extends DatabaseObject {

	/**
	 * XML_FILE holds the serialized model; save writes it only when a model was supplied through
	 * setModel.
	 */
	enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID (Type.INTEGER),
		LABEL (Type.VARCHAR),
		LOCATION_ID (Type.INTEGER),
		MODIFIED (Type.TIMESTAMP),
		XML_FILE (Type.BYTES);
		
		private final Type type;

		Column(Type type) {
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

	@Override
	public Table getTable() {
		return TABLE;
	}

	private static final Logger logger = Logger.getLogger(IpsModel.class);
	
	public static final Table TABLE =
		new Table("ips_model", "ips_model_id_seq", Column.values(), Column.ID);
	private static final Map<Integer, IpsModel> cache =
		CadmsDB.createCache();

	/**
	 * model is a strong reference set only by setModel and cleared by save; modelRef caches a
	 * parsed or saved model, which may be dropped under memory pressure.
	 */
	private RegionNode model;
	private SoftReference<RegionNode> modelRef = new SoftReference<>(null);
	private String label;
	private Date modified;
	private Integer id;
	private Location location;
	private Integer locationId;

	/**
	 * Used for loaded rows; location stays null until getLocation resolves locationId.
	 */
	private IpsModel(int id, String label, Date modified, int locationId) {
		this.id = id;
		this.label = label;
		this.modified = modified;
		this.locationId = locationId;		
	}
	
	public IpsModel(String label, Location location) {
		// Checked only when assertions are enabled; save reads location.getId() again when it
		// writes.
		assert location.getId() != null;
		
		this.label = label;
		this.location = location;
	}

	@Override
	public Integer getId() {
		return id;
	}
	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Date getModified() {
		return modified;
	}

	/**
	 * Resolved once and then kept; with neither a location nor a locationId the result is null.
	 */
	public Location getLocation() {
		if (location == null && locationId != null)
			this.location = Location.getById(this.locationId);
		return location;
	}

	/**
	 * Checks the unsaved model first, then the soft reference, and only then parses the stored
	 * XML. The flags apply only to a fresh parse, so a model already held is returned whatever
	 * flags it was built with.
	 */
	public RegionNode getModel(boolean addLinks, boolean includeCoordinateSystem) {
		RegionNode m = this.model;
		if (m == null) {
			m = modelRef.get();
			synchronized (this) {
				if (m == null) {
					// Read again under the lock, so a model stored by another thread in the
					// meantime is reused rather than parsed twice.
					m = modelRef.get();
					if (m == null) {
						m = loadModel(addLinks, includeCoordinateSystem);
						modelRef = new SoftReference<>(m);
					}
				}
			}
		}
		return m;
	}

	/**
	 * Clears the cached model and takes this model instead.
	 * (the same model should not be used for multiple {@link IpsModel} instances as it is not cloned.)
	 */
	public void setModel(RegionNode model) {
		// The old soft reference is dropped so that getModel returns the new model instead of an
		// earlier parse.
		synchronized (this) {
			this.model = model;
			this.modelRef = new SoftReference<>(null);
		}
	}

	/**
	 * Returns null when no row has this id. Any failure, including a parse error or an id that is
	 * still null, is logged and rethrown as RuntimeException.
	 */
	@SneakyThrows
	private synchronized RegionNode loadModel(boolean addLinks, boolean includeCoordinateSystem) {
		PreparedStatement p = null;
		ResultSet rs = null;
		RegionNode model = null;

		try {
			p = CadmsDB.getInstance()
				.prepare("SELECT xml_file FROM ips_model WHERE id = ?");
			p.setInt(1, id);
			rs = p.executeQuery();
			if (rs.next()) {
				Blob b = rs.getBlob("xml_file");
				
				CoordinateSystem coordSys = null;
				// A coordinate system is created only on request; otherwise the parser receives
				// null.
				if (includeCoordinateSystem)
					coordSys = CoordinateSystemFactory.create();
				
				model = IpsParser.parse(b.getBinaryStream(),
				                                   coordSys, addLinks);
				// Releases the blob once its stream has been parsed.
				b.free();
			}
			
			// there should only be one result
			assert !rs.next();
		} catch (Exception e) {
			logger.error("error loading or parsing data for IpsModel instance id=" + id, e);
			throw new RuntimeException(e);
		} finally {
			CadmsDB.getInstance().closeQuietly(rs, p);
		}
		
		return model;
	}

	public static synchronized List<IpsModel> findAll() {
		List<IpsModel> modelList = new ArrayList<IpsModel>();
		
		// One id query, then findById for each id, so every uncached model costs one more query.
		List<Integer> ids = IdQuery.findIds(TABLE);
		for (Integer id : ids) {
			IpsModel model = findById(id);
			modelList.add(model);
		}
		
		return modelList;
	}

	public synchronized static List<IpsModel> findByLocation(Location loc) {
		List<IpsModel> modelList = new ArrayList<IpsModel>();
		
		List<Integer> ids = IdQuery.findIds(TABLE, Column.LOCATION_ID, loc.getId());
		for (Integer id : ids) {
			IpsModel model = findById(id);
			modelList.add(model);
		}
		
		return modelList;
	}

	/**
	 * Returns the cached instance or loads one; null when no row has this id.
	 */
	public static synchronized IpsModel findById(int id) {
		IpsModel im = cache.get(id);
		return im != null ? im : loadById(id);
	}
	
	@SneakyThrows
	private synchronized static IpsModel loadById(int id) {
		PreparedStatement p = null;
		ResultSet rs = null;
		IpsModel im = null;
		
		try {
			p = CadmsDB.getInstance()
					.prepare("SELECT label, location_id, modified FROM ips_model WHERE id = ?");
			p.setInt(1, id);
			rs = p.executeQuery();
			
			if (rs.next()) {
				String label = rs.getString("label");
				// getInt gives 0 for a NULL location_id, so such a row gets locationId 0 rather
				// than null.
				Integer locationId = rs.getInt("location_id");
				Date modified = CadmsDB.toDate(rs.getTimestamp("modified"));
				
				im = new IpsModel(id, label, modified, locationId);
				cache.put(im.getId(), im);
			}
			
			//there should only be one result
			assert !rs.next();
		} catch (SQLException e) {
			logger.error("could not load IpsModel instance, id=" + id, e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQuietly(rs, p);
		}
		return im;
	}

	@Override
	public synchronized boolean save() {
		// Stamps modified with the current time on every call, whether the row is new or existing.
		modified = new Date();
		
		// Unboxing into int throws NullPointerException when the location has no id, or when there
		// is neither a location nor a locationId.
		int locationId = this.location != null ? this.location.getId() : this.locationId;
		
		RecordSaver s = new RecordSaver(this);
		s.setValue(Column.LABEL, label);
		s.setValue(Column.LOCATION_ID, locationId);
		s.setValue(Column.MODIFIED, CadmsDB.toTimestamp(modified));
		
		// Without a new model the XML column is excluded from the saver, so only label, location
		// and date are written.
		if (model == null) {
			s.excludeColumns(Column.XML_FILE);
		} else {
			byte[] modelBytes;
			try {
				modelBytes = IpsXmlWriter.toBytes(model, true, false);
			} catch (Exception e) {
				// A serialization failure stops save before anything is written.
				throw new IllegalStateException("IPS model cannot be serialized.", e);
			}
			s.setValue(Column.XML_FILE, modelBytes);
		}
		
		Integer newId = s.save();
		// An existing row keeps its id; this is checked only with assertions enabled.
		assert ((this.id == null) || this.id.equals(newId));
		this.id = newId;
		
		cache.put(this.id, this);
		
		// The saved model moves to the soft reference, so getModel returns it without parsing,
		// while its memory can still be reclaimed.
		if (this.model != null) {
			this.modelRef = new SoftReference<>(this.model);
			this.model = null;
		}
		
		return true;
	}

	/**
	 * An unsaved instance counts as deleted without touching the database; on success the instance
	 * leaves the cache and its id is cleared.
	 */
	@Override
	public synchronized boolean delete() {
		boolean success = (id == null);
		if (!success) {
			success = RecordDeleter.deleteItem(this);
			if (success) {
				modelRef = null;
				cache.remove(id);
				id = null;
			}
		}
		return success;
	}
}
