package at.ixdavan.bauinf.db.mapping;

import at.ixdavan.bauinf.db.util.Table;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.DatabaseObject;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;

import java.lang.ref.SoftReference;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Common supertype for classes where the data itself is stored in the database,
 * instead of just the file path. e.g. small images or documents.
 */
public abstract class AbstractFileStore extends DatabaseObject {
	/**
	 * Stored file content with lazy loading: data not yet saved lives in unsavedData, saved data
	 * is read from the "file" column on demand and held only softly.
	 */
	private static final Logger log = Logger.getLogger(AbstractFileStore.class);
	private Integer id;

	/**
	 * A short non-unique label that might be used in the GUI to identify this item. It should be at most 55 
	 * characters long, so it can be used in the item lists as well. 
	 */
	private String label;
	private String description;
	
	private final Date created;
	private final UUID createdFrom;
	
	private Date modified;
	private UUID modifiedFrom;
	
	/**
	 * Non-null only until the first successful save; it also holds the bytes again after a delete
	 * so the object can be saved anew.
	 */
	private byte[] unsavedData;
	/**
	 * Softly held copy of the saved bytes; the garbage collector may clear it, after which
	 * getData() reloads from the database.
	 */
	private SoftReference<byte[]> cachedData = new SoftReference<byte[]>(null);
	
	/**
	 * The mime type indicated how the data (see {@link #getData()}) is to be interpreted.
	 * If, for example, this item stores a PDF document this type should be "application/pdf".
	 */
	private final MimeType mimeType;
	private String md5Sum;
	
	/**
	 * Constructor called by subclasses for object creation when loading data.
	 */
	protected AbstractFileStore(Integer id, String label, String description, Date created, UUID createdFrom,
			Date modified, UUID modifiedFrom, byte[] unsavedData, MimeType mimeType, String md5Sum) {
		super();
		// Either data must be given, or both id and md5Sum, because the checksum is otherwise
		// computed from the data.
		if (id == null && unsavedData == null || (unsavedData == null && md5Sum == null))
			throw new IllegalArgumentException("If unsavedData is null neither the ID nor the md5Sum is allowed to be null, ID=" + id + " md5Sum=" + md5Sum);
		
		this.id = id;
		this.label = label;
		this.description = description;
		this.created = created;
		this.createdFrom = createdFrom;
		
		this.modified = modified;
		this.modifiedFrom = modifiedFrom;
		
		this.unsavedData = unsavedData;
		this.mimeType = mimeType;
		// Computes the checksum from the data when none is given; the check above guarantees
		// unsavedData is non-null in that case.
		this.md5Sum = (md5Sum == null) ? CadmsDB.md5OfBytes(unsavedData) : md5Sum;
	}
	
	/**
	 * Constructor called by subclasses for creation at runtime.
	 */
	protected AbstractFileStore(String label, byte[] data, MimeType.TYPE typeEnum) {
		this(label, "", data, typeEnum);
	}
	
	protected AbstractFileStore(String label, String description, byte[] data, MimeType.TYPE typeEnum) {
		// Runtime creation: no id, created now by the current identity, never modified, checksum
		// computed from the data.
		this(null, label, description, new Date(), CadmsDB.getInstance().getIdentityId(), null, null, data, typeEnum.toMimeType(), null);
	}

	/**
	 * Returns the ID in the database.
	 * @return the ID in the database. If it has not been saved into the database, it returns null.
	 */
	@Override
	public Integer getId() {
		return id;
	}
	
	/**
	 * Returns the MD5 checksum of the stored data.
	 * @return the MD5 checksum of the stored data.
	 */
	public String getMd5Sum() {
		return md5Sum;
	}
	
	/**
	 * @return a short non-unique label that might be used in the GUI to identify this item. It should be at most 55 
	 * characters long, so it can be used in the item lists as well.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * A short non-unique label that might be used in the GUI to identify this item. It should be at most 55 
	 * characters long, so it can be used in the item lists as well.
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * @return a short addition to the label, describing exactly what is being shown. e.g. "Current Center Plan".
	 * As with {@link #label} it should be at most 55 characters long.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * A short addition to the label, describing exactly what is being shown. e.g. "Current Center Plan".
	 * As with {@link #label} it should be at most 55 characters long.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the date the instance was created at.
	 * @return the date the instance was created at. 
	 */
	public Date getCreated() {
		return created;
	}
	
	/**
	 * Returns the UUID of the user that created the instance.
	 * @return the UUID of the user that created the instance. 
	 */
	public UUID getCreatedFrom() {
		return createdFrom;
	}
	
	/**
	 * Returns true, if the instance has an ID, which means that it has been saved into the database.
	 * @return true, if the instance has an ID, which means that it has been saved into the database. 
	 */
	public boolean hasId() {
		return id != null;
	}
	
	/**
	 * Returns unsaved data directly; otherwise uses the soft cache, rechecked under the lock so
	 * concurrent callers load from the database only once.
	 */
	public byte[] getData() {
		byte[] data = unsavedData;
		if (data == null) {
			data = cachedData.get();
			synchronized (this) {
				if (data == null) {
					data = cachedData.get();
					if (data == null) {
						data = loadData();
						cachedData = new SoftReference<byte[]>(data);
					}
				}
			}
		}
		return data;
	}
	
	public MimeType getMimeType() {
		return mimeType;
	}
	
	/**
	 * Returns the cached instance for this id, querying the table only on a cache miss.
	 */
	protected synchronized AbstractFileStore loadById(int id) {
		AbstractFileStore instance = getCache().get(id);
		return (instance == null) ? queryById(id) : instance;
	}
	
	@SuppressWarnings("unchecked")
	protected synchronized AbstractFileStore queryById(int storeId) {
		AbstractFileStore instance = null;
		
		PreparedStatement stmt = null;
		String tableName = getTable().getName();
		ResultSet result = null;
		try {
			String query = "SELECT label, description, mime_type, md5sum, created, created_from, modified, modified_from "
					+ "FROM " + tableName + " WHERE id = ?";
			
			stmt = CadmsDB.getInstance().prepare(query);
			stmt.setInt(1, storeId);
			result = stmt.executeQuery();
			if (result.next()) {
				String label = result.getString("label");
				String description = result.getString("description");
				MimeType mimeType = MimeType.findById(result.getInt("mime_type"));
				String md5Sum = result.getString("md5sum");
				
				Date created = CadmsDB.toDate(result.getTimestamp("created"));
				UUID createdFrom = CadmsDB.getUuid(result, "created_from");
				Date modified = CadmsDB.toDate(result.getTimestamp("modified"));
				UUID modifiedFrom = CadmsDB.getUuid(result, "modified_from");
				
				instance = create(storeId, label, description, created, createdFrom, modified, modifiedFrom, null, 
						mimeType, md5Sum);
				// Registers the new instance so later loadById calls reuse it.
				getCache().put(instance.getId(), instance);
			}
		} catch (SQLException e) {
			log.error("error loading " + tableName + " instance id=" + storeId, e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQuietly(result, stmt);
		}
		return instance;
	}
	
	/**
	 * Reads the "file" blob for this id; returns null if the row is missing.
	 */
	private synchronized byte[] loadData() {
		byte[] data = null;
		
		PreparedStatement stmt = null;
		String tableName = getTable().getName();
		ResultSet result = null;
		try {
			String query = "SELECT file FROM " + tableName + " WHERE id = ?";
			stmt = CadmsDB.getInstance().prepare(query);
			stmt.setInt(1, id);
			result = stmt.executeQuery();
			if (result.next()) {
				Blob blob = result.getBlob("file");
				data = blob.getBytes(1, (int)blob.length());
				blob.free();
			}
		} catch (SQLException e) {
			log.error("error loading data for " + tableName + " instance id=" + id, e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQuietly(result, stmt);
		}
		return data;
	}

	protected abstract <E extends AbstractFileStore> E create(Integer id, String label, String description, Date created, 
			UUID createdFrom, Date modified, UUID modifiedFrom, byte[] unsavedData, MimeType mimeType, String md5Sum);
	
	protected abstract <E extends AbstractFileStore> Map<Integer, E> getCache();
	
	@Override
	public synchronized boolean save() {
		RecordSaver saver = new RecordSaver(this);
		if (hasId()) {
			modified = new Date();
			modifiedFrom = CadmsDB.getInstance().getIdentityId();
			
			saver.setValue(AbstractFileStore.Column.MODIFIED, CadmsDB.toTimestamp(modified));
			saver.setValue(AbstractFileStore.Column.MODIFIED_FROM, modifiedFrom);
			saver.excludeColumns(AbstractFileStore.Column.FILE);
		}
		else {
			saver.setValue(AbstractFileStore.Column.FILE, unsavedData);
		}
		saver.setValue(AbstractFileStore.Column.LABEL, label);
		saver.setValue(AbstractFileStore.Column.DESCRIPTION, description);
		saver.setValue(AbstractFileStore.Column.MIME_TYPE, mimeType);
		saver.setValue(AbstractFileStore.Column.MD5SUM, md5Sum);
		saver.setValue(AbstractFileStore.Column.CREATED, CadmsDB.toTimestamp(created));
		saver.setValue(AbstractFileStore.Column.CREATED_FROM, createdFrom);
		
		id = saver.save();
		// After the first save, the bytes move into the soft cache so they may be released and
		// reloaded later.
		if (unsavedData != null) {
			cachedData = new SoftReference<byte[]>(unsavedData);
			unsavedData = null;
		}
		
		getCache().put(id, this);
		return true;
	}
	
	@Override
	public boolean delete() {
		boolean result;
		if (hasId()) {
			byte[] data = getData();
			result = RecordDeleter.deleteItem(this);
			if (result) {
				unsavedData = data;
				getCache().remove(id);
				id = null;
			}
		}
		else
			result = true;
		return result;
	}

    /**
     * Columns of the table; values() gives the column layout used for INSERT.
     */
    public static enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        LABEL(Type.VARCHAR),
        DESCRIPTION(Type.VARCHAR),
        FILE(Type.BYTES),
        MIME_TYPE(Type.ITEM_REF),
        MD5SUM(Type.VARCHAR),
        CREATED(Type.TIMESTAMP),
        CREATED_FROM(Type.UUID),
        MODIFIED(Type.TIMESTAMP),
        MODIFIED_FROM(Type.UUID);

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
