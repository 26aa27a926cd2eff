package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.mapping.AbstractFileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.util.Table;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * An instance of this class represents a file associated with a {@link Question} that is stored in the
 * database. See {@link AbstractFileStore} for more information.
 */
public class QuestionFile extends AbstractFileStore {
	
	// data access
	public static final Table TABLE = new Table("question_file", "question_file_id_seq",
			Column.values(), Column.ID);
	
	/** Stores all existing instances of this class in cache. */
	private final static Map<Integer, QuestionFile> INSTANCES = CadmsDB.createCache();
	
	/**
	 * A prototype used for loading instances through the {@link AbstractFileStore} parent class. The
	 * identifier {@code proxy} indicates that this instance does not represent any stored QuestionFile data
	 * record.
	 */
	private final static QuestionFile PROXY = new QuestionFile("proxy", new byte[0], MimeType.TYPE.imagePNG);
	
	@Override
	protected AbstractFileStore create(Integer id, String label, String description, Date created,
			UUID createdFrom, Date modified, UUID modifiedFrom, byte[] data, MimeType mimeType, String md5Sum) {
		// Called by the parent loader on the PROXY prototype, so every loaded record becomes a
		// QuestionFile.
		return createInstance(id, label, description, created, createdFrom, modified, modifiedFrom, data,
				mimeType, md5Sum);
	}
	
	/**
	 * Creates a new instance with the given label, data and information type.
	 * 
	 * @param label
	 *            the label of the file
	 * @param data
	 *            the file content
	 * @param type
	 *            the information type this instance should be displayed as
	 */
	public QuestionFile(String label, byte[] data, MimeType.TYPE type) {
		super(label, data, type);
	}
	
	/**
	 * Like {@link #QuestionFile(String, byte[], MimeType.TYPE)}, with a description.
	 * 
	 * @param label
	 *            the label of the file
	 * @param description
	 *            the description of the file
	 * @param data
	 *            the file content
	 * @param type
	 *            the information type this instance should be displayed as
	 */
	public QuestionFile(String label, String description, byte[] data, MimeType.TYPE type) {
		super(label, description, data, type);
	}
	
	/** Using this private constructor is equivalent to calling {@link #createInstance(Integer, String, String,
		Date, UUID, Date, UUID, byte[], MimeType, String)}. */
	private QuestionFile(Integer id, String label, String description, Date created, UUID createdFrom, Date modified,
			UUID modifiedFrom, byte[] data, MimeType mimeType, String md5Sum) {
		super(id, label, description, created, createdFrom, modified, modifiedFrom, data, mimeType, md5Sum);
	}
	
	/**
	 * Create a new QuestionFile instance with the given properties.
	 */
	@SuppressWarnings("unchecked")
	protected final QuestionFile createInstance(Integer id, String label, String description, Date created,
			UUID createdFrom, Date modified, UUID modifiedFrom, byte[] data, MimeType mimeType, String md5Sum) {
		// Each call builds a new object; reuse of loaded records depends on the cache returned by
		// getCache.
		return new QuestionFile(id, label, description, created, createdFrom, modified, modifiedFrom, data, mimeType,
				md5Sum);
	}
	
	@Override
	protected final Map<Integer, QuestionFile> getCache() {
		// One static map is shared by all instances, so every lookup by id goes through the same
		// cache.
		return INSTANCES;
	}
	
	@Override
	public final Table getTable() {
		return TABLE;
	}
	
	public static synchronized QuestionFile getById(int id) {
		// Loading goes through the prototype because loadById is an instance method; the static
		// lock serialises cache access for this class.
		return (QuestionFile) PROXY.loadById(id);
	}
}
