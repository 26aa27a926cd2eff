/*
 * Maps two display positions to fixed ids in question_file_functions and back; getElement fetches
 * the matching database row through QuestionFileFunctionDbImpl.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.HasElement;
import at.ixdavan.bauinf.db.poi.DatabaseItem;

/**
 * Where a file of a {@link Question} is shown relative to its text; the database keeps these in
 * question_file_functions.
 */
public enum QuestionFileFunction implements HasElement {

    IMAGE_BEFORE_TEXT(0),
    IMAGE_AFTER_TEXT(1);

    private final int idInDatabase;

    private QuestionFileFunction(int idInDatabase) {
        this.idInDatabase = idInDatabase;
    }

    @Override
    public DatabaseItem getElement() {
        // May yield null when no row has this id, since getById returns null in that case.
        return QuestionFileFunctionDbImpl.getById(this.idInDatabase);
    }

    public static QuestionFileFunction fromId(int id) {
        for (final QuestionFileFunction function : values()) {
            if (function.idInDatabase == id) {
                return function;
            }
        }
        // Any id other than 0 or 1 ends here.
        throw new RuntimeException("unknown function, id=" + id);
    }

    public static QuestionFileFunction getDefault() {
        return IMAGE_AFTER_TEXT;
    }
}
