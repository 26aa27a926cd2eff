package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.IdLoader;
import at.ixdavan.bauinf.db.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import at.ixdavan.bauinf.db.util.Column;

/**
 * this class represents mime types.
 *
 */
public class MimeType extends DatabaseObject {

    // constant values (file extensions)
    private static final String MP3_EXTENSION = "mp3";
    private static final String TXT_EXTENSION = "txt";
    private static final String HTML_EXTENSION = "html";
    private static final String PDF_EXTENSION = "pdf";
    private static final String MP4_EXTENSION = "mp4";
    private static final String GIF_EXTENSION = "gif";
    private static final String PNG_EXTENSION = "png";
    private static final String JPG_EXTENSION = "jpg";
    private static final String XML_EXTENSION = "xml";


    private static final Logger LOG = Logger.getLogger(MimeType.class);

    /**
     * Table instance with the specification of the MimeType entity for the PIO
     *
     */
    public static final Table TABLE = new Table("mime_type", "mime_type_id_seq",
                                                MimeType.Column.values(), MimeType.Column.ID);

    /**
     * Map to store / cache all MimeType instances
     */
    private static final Map<Integer, MimeType> instances = CadmsDB.createCache();

    /**
     * Mime type label
     */
    private String type = null;

    /**
     * Mime type description
     */
    private String description = null;

    /**
     * Mime type file extension
     */
    private String fileExtension = null;

    /**
     * Database id of the mime type
     */
    private Integer id;

    /**
     * Creates a new instance of MimeType from given parameter
     */
    private MimeType(Integer id, String type, String description,
                     String fileExtension) {
        this.id = id;
        this.type = type;
        this.description = description;
        this.fileExtension = fileExtension;
    }

    /**
     * Returns the database id
     */
    @Override
    public Integer getId() {
        return id;
    }

    /**
     * Returns the Table instance with specification of the MimeType
     * entity for the PIO
     */
    @Override
    public Table getTable() {
        return TABLE;
    }

    /**
     * Saving is not supported; returns whether this mime type has an id
     */
    @Override
    public boolean save() {
        // Nothing is written; only an existing id counts as saved.
        return id != null;
    }

    /**
     * Is not implemented
     */
    @Override
    public boolean delete() {
        // Deleting mime types always fails.
        return false;
    }

    /**
     * Returns the mime type label
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the mime type description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the file extension
     */
    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Searches the MimeType in the cache or loads it from the DB
     */
    public static synchronized MimeType findById(int id) {
        MimeType result = instances.get(id);
        return (result == null) ? loadFromDatabase(id) : result;
    }

    /**
     * Searches the MimeType with the given type among all mime types
     */
    public static synchronized MimeType findByType(String type) {

        for (MimeType mt : findAll()) {
            // Exact, case-sensitive comparison; this loads every mime type on each call.
            if (mt.getType().equals(type))
                return mt;
        }
        return null;
    }

    /**
     * Fetches a row from a query of the DB. If it does not exist there
     * a null object is returned
     */
    private static synchronized MimeType loadFromDatabase(int id) {
        MimeType result = null;
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        try {
            statement = CadmsDB
                    .getInstance()
                    .prepare("SELECT type, file_extension, description FROM "
                                     + "mime_type WHERE id = ?");
            statement.setInt(1, id);
            resultSet = statement.executeQuery();

            // id is the key, so at most one row is expected; if more came back, the last one would
            // win.
            while (resultSet.next()) {
                String type = resultSet.getString("type");
                String fileExtension = resultSet.getString("file_extension");
                String description = resultSet.getString("description");

                result = new MimeType(id, type, description, fileExtension);
                instances.put(id, result);
            }
        } catch (SQLException e) {
            LOG.error("error loading MimeType instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQuietly(resultSet, statement);
        }
        return result;
    }

    /**
     * Loads all MimeType instances from the mime_type table inside the DB
     */
    public static synchronized List<MimeType> findAll() {

        List<MimeType> mimeTypes = new ArrayList<MimeType>();
        // Every id is resolved via findById, so rows already cached are not queried again.
        for (int id : IdLoader.loadIds(TABLE)) {
            mimeTypes.add(findById(id));
        }
        return mimeTypes;
    }

    /**
     * convert MimeType to Enum
     */
    public static MimeType.TYPE toEnumType(MimeType mime) {

        for (MimeType.TYPE t : MimeType.TYPE.values()) {
            // Matches on the DB id; returns null for ids without an enum constant.
            if (t.idInDatabase == mime.id)
                return t;
        }
        return null;
    }

    /**
     * Converts the file extension to its mime type
     */
    public static MimeType.TYPE fromFileExtension(String extension) {
        // Throws NullPointerException for a null extension; case and surrounding spaces are
        // ignored, so " JPEG " maps to imageJPEG.
        String ext = extension.toLowerCase();
        ext = ext.trim();
        if (ext.equals(PNG_EXTENSION))
            return MimeType.TYPE.imagePNG;
        // Both spellings map to one type, but getExtension returns only "jpg", so the mapping is
        // not round-trip.
        if (ext.equals(JPG_EXTENSION) || ext.equals("jpeg"))
            return MimeType.TYPE.imageJPEG;
        if (ext.equals(GIF_EXTENSION))
            return MimeType.TYPE.imageGIF;
        // "mpeg" and "mp4" both give videoMPEG, whose extension is "mp4".
        if (ext.equals("mpeg") || ext.equals(MP4_EXTENSION))
            return MimeType.TYPE.videoMPEG;
        if (ext.equals(PDF_EXTENSION))
            return MimeType.TYPE.applicationPDF;
        if (ext.equals(HTML_EXTENSION) || ext.equals("htm"))
            return MimeType.TYPE.textHTML;
        if (ext.equals(TXT_EXTENSION))
            return MimeType.TYPE.textPLAIN;
        if (ext.equals(MP3_EXTENSION))
            return MimeType.TYPE.audioMp3;
        if (ext.equals(XML_EXTENSION))
            return MimeType.TYPE.applicationXML;

        // Unknown extensions yield null.
        return null;
    }

    /**
     * Returns the mime type extension
     */
    public static String getExtension(MimeType.TYPE type) {

        // Returns null for a type without a listed extension; a null type throws.
        return (type.equals(MimeType.TYPE.imageJPEG) ? JPG_EXTENSION
                : (type.equals(MimeType.TYPE.imagePNG) ? PNG_EXTENSION
                  : (type.equals(MimeType.TYPE.imageGIF) ? GIF_EXTENSION
                    : (type.equals(MimeType.TYPE.videoMPEG) ? MP4_EXTENSION
                      : (type.equals(MimeType.TYPE.applicationPDF) ? PDF_EXTENSION
                        : (type.equals(MimeType.TYPE.textHTML) ? HTML_EXTENSION
                          : (type.equals(MimeType.TYPE.textPLAIN) ? TXT_EXTENSION
                            : type.equals(MimeType.TYPE.audioMp3) ? MP3_EXTENSION
                            : type.equals(MimeType.TYPE.applicationXML) ? XML_EXTENSION : null)))))));
    }


    /**
     * Returns the extension of an image mime type, null for other types
     */
    public static String getImageExtension(MimeType.TYPE type) {

        // Non-image types give null.
        return (type.equals(MimeType.TYPE.imageJPEG) ? JPG_EXTENSION
                : (type.equals(MimeType.TYPE.imagePNG) ? PNG_EXTENSION
                  : (type.equals(MimeType.TYPE.imageGIF) ? GIF_EXTENSION : null)));

    }

    /**
     * Returns the extensions of all image mime types
     */
    public static String[] getImageExtensions() {
        // Order is PNG, JPEG, GIF, not the enum order.
        String[] s = {getImageExtension(MimeType.TYPE.imagePNG), getImageExtension(MimeType.TYPE.imageJPEG),
            getImageExtension(MimeType.TYPE.imageGIF)};
        return s;
    }

	/**
	 * Column order and names define the mime_type table layout used by MimeType.TABLE.
	 */
	enum Column implements at.ixdavan.bauinf.db.util.Column {

	        ID (Column.Type.INTEGER), 
	        TYPE (Column.Type.VARCHAR),
	        DESCRIPTION (Column.Type.VARCHAR), 
	        FILE_EXTENSION (Column.Type.VARCHAR);
        
	        /**
	         * Allowed types for MimeType columns
	         */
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
	            // No Table is linked to these columns; they always return null.
	            return null;
	        }

	    }

	/**
	 * Known mime types with their id in the mime_type table
	 */
	public enum TYPE {
			/**
			 * The ids must match the rows of mime_type; toMimeType() looks them up by this number.
			 */
			imagePNG(0), 
			imageJPEG(1),
			imageGIF(2), 
			videoMPEG(3),
			applicationPDF(4),
			textHTML(5),
			textPLAIN(6), 
			audioMp3(7),
			applicationXML(8);
						
			final int idInDatabase;

			private TYPE(int idInDatabase) {
				this.idInDatabase = idInDatabase;
			}
		
			public MimeType toMimeType() {
			    // Returns null if the DB has no row with this id.
			    return MimeType.findById(idInDatabase);
			}

		}
}
