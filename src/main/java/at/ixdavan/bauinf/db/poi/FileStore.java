package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.RecordDeleter;
import at.ixdavan.bauinf.db.util.RecordSaver;
import at.ixdavan.bauinf.db.util.Table;

import java.lang.ref.SoftReference;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Represents the FileStore entity (images or any other file type data) in the CADMS database.
 *
 * Data that has not been saved yet is kept in memory. Once stored, the file content is
 * loaded from the DB on demand and held through a soft reference. The md5 sum of the data
 * is kept to find existing items holding the same data.
 */
public class FileStore extends DatabaseObject {

    public static final boolean ENABLED = true;

    /**
     * Log4J Logger
     */
    private static final Logger LOG = Logger.getLogger(FileStore.class);

    /**
     * Table instance with the specification of the FileStore entity for the PIO
     *
     */
    public static final Table TABLE = new Table("file_store",
                                                "file_store_id_seq",
                                                FileStore.Column.values(),
                                                FileStore.Column.ID);

    /**
     * Cache of all loaded FileStore instances by id
     */
    private static final Map<Integer, FileStore> instances = CadmsDB.createCache();

    private SoftReference<byte[]> softData;
    private final Date created;
    private final MimeType mimeType;
    private final UUID createdFrom;

    private Integer id;
    private String md5Sum;
    private byte[] unsavedData;
    private String label;
    private String description;
    private Date modified;
    private UUID modifiedFrom;

    /**
     * Creates a new Entity FileStore instance from its constituting members
     * as they exist inside the DB.
     */
    private FileStore(Integer id, String label, String description,
                      Date created, UUID createdFrom, Date modified,
                      UUID modifiedFrom, byte[] file, MimeType mimeType,
                      String md5Sum) {

        // The soft reference starts empty, so the first getData() on a stored item always goes to
        // the DB.
        softData = new SoftReference<>(null);

        // A stored item needs its id to reload the content and an md5 sum, because neither can be
        // derived without the bytes; an unsaved item needs the bytes themselves.
        if (id == null && file == null || (file == null && md5Sum == null))
            throw new IllegalArgumentException("If unsavedData is null "
                                                   + "neither the ID nor the "
                                                   + "md5Sum is allowed to be "
                                                   + "null, ID="
                                                   + id + " md5Sum="
                                                   + md5Sum);

        this.id = id;
        this.label = label;
        this.description = description;
        this.created = created;
        this.createdFrom = createdFrom;
        this.modified = modified;
        this.modifiedFrom = modifiedFrom;
        this.unsavedData = file;
        this.mimeType = mimeType;
        // When no md5 sum is given, file is non-null here (the check above guarantees it), so the
        // sum is computed from the supplied bytes.
        this.md5Sum = md5Sum == null ? CadmsDB.md5OfBytes(unsavedData) : md5Sum;

    }

    public FileStore(String label, byte[] fileData, MimeType.TYPE mimeType) {
        this(label, "", fileData, mimeType);
    }

    /**
     * Creates an unsaved item stamped with the current time and identity; the id stays null until
     * save() assigns it.
     */
    public FileStore(String label, String description, byte[] fileData, MimeType.TYPE mimeType) {
        this(null, label, description, new Date(), CadmsDB.getInstance().getIdentityId(), null,
             null, fileData, mimeType.toMimeType(), null);
    }

    @Override
    public Table getTable() {
        return TABLE;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getMd5Sum() {
        return md5Sum;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String newLabel) {
        this.label = newLabel;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreated() {
        return created;
    }

    public UUID getCreatedFrom() {
        return createdFrom;
    }

    /**
     * Checks if this FileStore item is already stored in the DB
     */
    public boolean isStored() {
        return (id != null);
    }

    /**
     * Checks if there has data been set and if so returns it,
     * else it tries to fetch the item through a DB query
     */
    public byte[] getData() {
        // Unsaved bytes take precedence; they are never released until the item is saved.
        byte[] data = unsavedData;

        if (data == null) {
            // First read outside the lock; if the referent survives, no locking is needed.
            data = softData.get();
            synchronized (this) {
                if (data == null) {
                    // Re-read under the lock so two threads that both saw a cleared reference load
                    // the blob only once.
                    data = softData.get();

                    if (data == null) {
                        data = loadData();
                        // Held softly so the content can be reclaimed under memory pressure and
                        // reloaded later.
                        softData = new SoftReference<>(data);
                    }
                }
            }
        }

        return data;
    }

    public synchronized void setData(byte[] data, String md5Sum) {
        // Only the length is compared against the stored blob, and this costs a full blob load; on
        // an unsaved item or a missing row loadData() cannot supply a length to compare.
        if (loadData().length != data.length) {
            throw new IllegalStateException("the database does not contain the "
                    + "given data");
        }
        softData = new SoftReference<>(data);
        // The given md5 sum replaces the current one as is; it is not recomputed from data.
        this.md5Sum = md5Sum;
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    /**
     * Checks if the FileStore with given ID is in cache and returns it
     * else it will fetch it via loadFromDatabase(). If it does not exist then
     * only null is returned
     */
    public static synchronized FileStore findById(int id) {
        FileStore result = instances.get(id);
        // A null result is not cached, so every lookup of a missing id queries the DB again.
        return (result == null) ? loadFromDatabase(id) : result;
    }

    public static synchronized List<FileStore> findByMd5(String md5Sum) {
        List<FileStore> list = new ArrayList<>();

        try {
            // Several rows may share one sum, so all matches are returned; an empty list means
            // none.
            for (Integer id : queryIdsByMd5(md5Sum))
                list.add(findById(id));
        } catch (SQLException e) {
            throw new SqlLoadingException(e);
        }

        return list;
    }

    public static synchronized List<FileStore> findByData(byte[] data) {
        List<FileStore> list = new ArrayList<>();

        // Lookup goes by md5 only, so the returned items are not compared byte for byte with data.
        String md5Sum = CadmsDB.md5OfBytes(data);
        try {
            for (Integer id : queryIdsByMd5(md5Sum))
                list.add(findById(id));
        } catch (SQLException e) {
            // Unlike findByMd5, SQL errors are logged and a partial or empty list is returned
            // instead of throwing.
            LOG.error("could not load instance(s) with given data from database", e);
        }

        return list;
    }

    /**
     * Fetches a row from a query of the DB. If it does not exist there
     * a null object is returned
     */
    private static synchronized FileStore loadFromDatabase(int id) {
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        try {
            statement = CadmsDB.getInstance()
                    .prepare("SELECT label, description, mime_type, md5sum, "
                                     + "created, created_from, modified, "
                                     + "modified_from FROM file_store "
                                     + "WHERE id = ?");
            statement.setInt(1, id);
            resultSet = statement.executeQuery();

            if (resultSet.next()) {
                String label = resultSet.getString("label");
                String description = resultSet.getString("description");
                MimeType mimeType = MimeType.findById(resultSet
                                                              .getInt("mime_type"));
                String md5Sum = resultSet.getString("md5sum");
                Date created = CadmsDB.toDate(resultSet.getTimestamp("created"));
                UUID createdFrom = CadmsDB.getUuid(resultSet, "created_from");
                Date modified = CadmsDB.toDate(resultSet.getTimestamp("modified"));
                UUID modifiedFrom = CadmsDB.getUuid(resultSet, "modified_from");

                // No file bytes are passed, so the content is fetched lazily by getData().
                FileStore item = new FileStore(id, label, description, created,
                                                 createdFrom, modified,
                                                 modifiedFrom, null, mimeType, md5Sum);
                // Caching here means later findById calls reuse this instance rather than building
                // a new one.
                instances.put(id, item);
                return item;
            }

        } catch (SQLException e) {
            LOG.error("error loading FileStore instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(resultSet, statement);
        }

        return null;
    }

    /**
     * Loads the file content of this item from the DB.
     */
    private synchronized byte[] loadData() {
        byte[] data = null;
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        try {
            statement = CadmsDB.getInstance().prepare("SELECT file FROM "
                                                              + "file_store WHERE "
                                                              + "id = ?");
            // id is an Integer; unboxing throws NullPointerException when the item is not stored.
            statement.setInt(1, id);
            resultSet = statement.executeQuery();

            if (resultSet.next()) {
                Blob blob = resultSet.getBlob("file");
                // JDBC blob positions are 1-based; the length cast limits content to
                // Integer.MAX_VALUE bytes.
                data = blob.getBytes(1, (int) blob.length());
                blob.free();
            }

        } catch (SQLException e) {
            LOG.error("error loading data for FileStore instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(resultSet, statement);
        }

        // Returns null if the row no longer exists.
        return data;
    }

    @Override
    public synchronized boolean save() {
        RecordSaver saver = new RecordSaver(this);

        if (isStored()) {
            // Updates stamp modification data; creation fields are still written but keep their
            // original values.
            modified = new Date();
            modifiedFrom = CadmsDB.getInstance().getIdentityId();
            saver.setValue(FileStore.Column.MODIFIED, CadmsDB.toTimestamp(modified));
            saver.setValue(FileStore.Column.MODIFIED_FROM, modifiedFrom);
            // The file column is never rewritten for a stored item, so content cannot change after
            // the first save.
            saver.excludeColumns(FileStore.Column.FILE);
        } else
            saver.setValue(FileStore.Column.FILE, unsavedData);

        saver.setValue(FileStore.Column.LABEL, label);
        saver.setValue(FileStore.Column.DESCRIPTION, description);
        saver.setValue(FileStore.Column.MIME_TYPE, mimeType);
        saver.setValue(FileStore.Column.MD5SUM, md5Sum);
        saver.setValue(FileStore.Column.CREATED, CadmsDB.toTimestamp(created));
        saver.setValue(FileStore.Column.CREATED_FROM, createdFrom);

        // For a new row this is the first point where id is set, making isStored() true.
        id = saver.save();

        // once stored, the data is only held softly and reloaded from the DB when needed
        if (unsavedData != null) {
            softData = new SoftReference<>(unsavedData);
            unsavedData = null;
        }

        // Registers new items in the cache so findById returns this same instance.
        instances.put(id, this);
        return true;
    }

    @Override
    public boolean delete() {
        boolean success;

        if (isStored()) {
            // The content is read before deleting, because afterwards the row needed for loading
            // it is gone.
            byte[] data = getData();
            success = RecordDeleter.deleteItem(this);

            if (success) {
                // Keeping the bytes as unsaved data lets a later save() insert the item again as
                // a new row.
                unsavedData = data;
                instances.remove(id);

                // Clearing the id makes isStored() false; the next save() takes the insert path.
                id = null;
            }
        } else {
            // Nothing to delete for an unsaved item, so this counts as success.
            success = true;
        }

        return success;
    }

    private static List<Integer> queryIdsByMd5(String md5Sum) throws SQLException {
        ResultSet resultSet = null;
        List<Integer> ids = new ArrayList<>();
        PreparedStatement statement = null;

        try {
            statement = CadmsDB.getInstance().prepare("SELECT id FROM file_store"
                                                              + " WHERE md5sum = ?");
            statement.setString(1, md5Sum);
            resultSet = statement.executeQuery();
            while (resultSet.next())
                ids.add(resultSet.getInt("id"));
        } finally {
            CadmsDB.getInstance().closeQuietly(resultSet, statement);
        }

        return ids;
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
