/*
 * Enumerates where an answer file's image sits relative to its text, each constant tied to a fixed
 * database id that fromDatabaseId and getDatabaseImpl translate in both directions.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.HasElement;
import at.ixdavan.bauinf.db.poi.DatabaseItem;

/**
 * Function of an {@link AnswerFile}, describes whether its image is placed before or after the text.
 */
public enum AnswerFileFunction implements HasElement {

    IMAGE_BEFORE_TEXT(0),
    IMAGE_AFTER_TEXT(1);

    private final int idInDatabase;

    /**
     * Exposes the database counterpart looked up by this constant's id.
     */
    @Override
    public DatabaseItem getElement() {
        return getDatabaseImpl();
    }

    private AnswerFileFunction(int idInDatabase) {
        this.idInDatabase = idInDatabase;
    }

    /**
     * Linear search over the constants; for example 1 gives IMAGE_AFTER_TEXT, and an id that no
     * constant holds throws RuntimeException.
     */
    public static AnswerFileFunction fromDatabaseId(int i) {
        for (final AnswerFileFunction function : values()) {
            if (function.idInDatabase == i) {
                return function;
            }
        }
        throw new RuntimeException("unknown function, id=" + i);
    }

    public AnswerFileFunctionDbImpl getDatabaseImpl() {
        return AnswerFileFunctionDbImpl.getById(this.idInDatabase);
    }

    public static AnswerFileFunction defaultFunction() {
        return IMAGE_AFTER_TEXT;
    }
}
