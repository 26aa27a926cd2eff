/*
 * Maps two display positions to fixed ids in question_group_file_functions and back; getElement
 * fetches the matching database row through QuestionGroupFileFunctionDbImpl.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.HasElement;
import at.ixdavan.bauinf.db.poi.DatabaseItem;

/**
 * Where a file of a {@link QuestionGroup} is shown relative to its text; the database keeps these in
 * question_group_file_functions.
 */
public enum QuestionGroupFileFunction implements HasElement {

    IMAGE_BEFORE_TEXT(0),
    IMAGE_AFTER_TEXT(1);

    private final int idInDatabase;

    private QuestionGroupFileFunction(int idInDatabase) {
        this.idInDatabase = idInDatabase;
    }

    @Override
    public DatabaseItem getElement() {
        // May yield null when no row has this id, since getById returns null in that case.
        return QuestionGroupFileFunctionDbImpl.getById(this.idInDatabase);
    }

    public static QuestionGroupFileFunction fromId(int id) {
        for (final QuestionGroupFileFunction function : values()) {
            if (function.idInDatabase == id) {
                return function;
            }
        }
        // Any id other than 0 or 1 ends here.
        throw new RuntimeException("unknown function, id=" + id);
    }

    public static QuestionGroupFileFunction getDefault() {
        return IMAGE_AFTER_TEXT;
    }
}
