/*
 * Maps files attached to answers onto the answer_file table and reuses AbstractFileStore for
 * storing and loading them. The class keeps its own static table, cache and proxy instance and
 * hands them to the base class through getTable and getCache. The base class builds objects for
 * loaded rows through create. The static getById has to go through the proxy, because loadById is
 * an instance method of the base class.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.mapping.AbstractFileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.util.Table;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * File, that is attached to an {@link Answer}.
 *
 */
public class AnswerFile extends AbstractFileStore {

    /**
     * The sequence supplies new ids, the column layout is taken from AbstractFileStore.Column, and
     * ID is the key column.
     */
    public static final Table table = new Table("answer_file", "answer_file_id_seq",
            AbstractFileStore.Column.values(), AbstractFileStore.Column.ID);
    private static final Map<Integer, AnswerFile> cache = CadmsDB.createCache();
    /**
     * A placeholder with empty data and a fixed PNG type; it exists so that static code has an
     * instance to call loadById on.
     */
    private static final AnswerFile proxy = new AnswerFile("proxy", new byte[0], MimeType.TYPE.imagePNG);

    public AnswerFile(String label, byte[] fileData, MimeType.TYPE type) {
        super(label, fileData, type);
    }

    public AnswerFile(String label, String description, byte[] fileData, MimeType.TYPE type) {
        super(label, description, fileData, type);
    }

    /**
     * Used only by create to rebuild a stored row, with its id, both timestamps, both client ids
     * and checksum already known.
     */
    private AnswerFile(Integer id, String label, String description,
                       Date lastModified, UUID lastModifiedFromClient,
                       Date uploadDate, UUID uploadClientId,
                       byte[] fileData, MimeType mimeType, String md5Sum) {
        super(id, label, description, lastModified, lastModifiedFromClient, uploadDate, uploadClientId, fileData, mimeType, md5Sum);
    }

    @Override
    protected final AnswerFile create(Integer id, String label, String description,
                                        Date lastModified, UUID lastModifiedFromClient,
                                        Date uploadDate, UUID uploadClientId,
                                        byte[] fileDataBuffer, MimeType mimeType,
                                        String md5Sum) {
        return new AnswerFile(id, label, description, lastModified, lastModifiedFromClient, uploadDate, uploadClientId,
                fileDataBuffer, mimeType, md5Sum);
    }

    @Override
    protected final Map<Integer, AnswerFile> getCache() {
        return cache;
    }

    @Override
    public final Table getTable() {
        return table;
    }

    /**
     * Runs under the class lock. The cast is needed because loadById is declared on the base type.
     */
    public static synchronized AnswerFile getById(int id) {
        return (AnswerFile) proxy.loadById(id);
    }
}
